/*
 * Holds one menu item decoded by kotlinx.serialization, mapping snake_case JSON keys to properties
 * and filling defaults for absent fields.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; stock stays null when missing or null in the JSON, which differs from a
 * count of zero.
 */
@Serializable
data class MenuItemDto(
    val id: String,
    @SerialName("category_id")             val categoryId: String = "",
    val name: String = "",
    @SerialName("sort_order")              val sortOrder: Int = 0,
    val price: Double = 0.0,
    val unit: String = "",
    @SerialName("image_url")               val imageUrl: String = "",
    @SerialName("is_active")               val isActive: Boolean = true,
    @SerialName("is_available")            val isAvailable: Boolean = true,
    @SerialName("stock_control_enabled")   val stockControlEnabled: Boolean = false,
    val stock: Int? = null,
)
