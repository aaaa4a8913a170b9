/*
 * Holds one meal deal decoded with kotlinx.serialization; snake_case keys map to properties, and
 * every field except id has a default when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys yield an active, discountable deal with zero prices, member price level 2 and no
 * items.
 */
@Serializable
data class MealDealDto(
    val id: String,
    val name: String = "",
    @SerialName("total_price") val totalPrice: Double = 0.0,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_discountable") val isDiscountable: Boolean = true,
    @SerialName("member_price") val memberPrice: Double = 0.0,
    @SerialName("member_price_level") val memberPriceLevel: Int = 2,
    val items: List<MealDealItemDto> = emptyList()
)
