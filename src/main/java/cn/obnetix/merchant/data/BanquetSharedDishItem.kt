/*
 * Serializable dish line with quantity and unit price, using snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must supply itemName, quantity and unitPrice; the other fields have defaults.
 */
@Serializable
data class BanquetSharedDishItem(
    @SerialName("menu_item_id") val menuItemId: String = "",
    @SerialName("item_name") val itemName: String,
    val unit: String = "份",
    val quantity: Int,
    @SerialName("unit_price") val unitPrice: Double,
)
