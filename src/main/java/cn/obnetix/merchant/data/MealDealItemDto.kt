/*
 * Holds one menu item entry of a meal deal, decoded from snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode; quantity falls back to 1.
 */
@Serializable
data class MealDealItemDto(
    val id: String = "",
    @SerialName("meal_deal_id") val mealDealId: String = "",
    @SerialName("menu_item_id") val menuItemId: String = "",
    @SerialName("item_name") val itemName: String = "",
    val quantity: Int = 1,
)
