/*
 * Decodable group of a custom meal deal; only id is required, and absent keys default to an empty
 * string or a selection count of 1.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomMealDealGroupDto(
    val id: String,
    @SerialName("custom_meal_deal_id") val customMealDealId: String = "",
    val name: String = "",
    @SerialName("min_select") val minSelect: Int = 1,
    @SerialName("max_select") val maxSelect: Int = 1,
)
