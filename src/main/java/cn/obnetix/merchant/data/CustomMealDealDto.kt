/*
 * Serializable meal deal record whose absent keys take defaults, exposing one resolved unit price.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomMealDealDto(
    val id: String,
    val name: String = "",
    @SerialName("total_price") val totalPrice: Double? = null,
    /** 无 total_price 时使用的备用价格 */
    val price: Double? = null,
    @SerialName("is_active") val isActive: Boolean = true,
    @SerialName("is_discountable") val isDiscountable: Boolean = true,
    val groups: List<CustomMealDealGroupDto> = emptyList(),
) {
    /**
     * Falls back from totalPrice to price, then 0.0; totalPrice null with price 12.5 gives 12.5.
     */
    val unitPriceYuan: Double get() = totalPrice ?: price ?: 0.0
}
