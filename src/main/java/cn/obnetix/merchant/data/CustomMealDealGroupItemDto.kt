/*
 * Decodable entry tying a menu item to a group via groupId; any key may be absent and then
 * defaults to an empty string.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomMealDealGroupItemDto(
    val id: String = "",
    @SerialName("group_id") val groupId: String = "",
    @SerialName("menu_item_id") val menuItemId: String = "",
    @SerialName("item_name") val itemName: String = "",
)
