package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A menu item line of a group, with prices in cents and the tables it was ordered for. */
@Serializable
data class GroupItemDto(
    @SerialName("menu_item_id") val menuItemId: String = "",
    val name: String = "",
    val spec: String = "",
    val flavor: String = "",
    val remark: String = "",
    @SerialName("unit_price_cents") val unitPriceCents: Long = 0,
    val quantity: Int = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("table_numbers") val tableNumbers: List<String> = emptyList(),
)
