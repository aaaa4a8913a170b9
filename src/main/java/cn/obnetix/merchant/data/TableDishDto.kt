/*
 * Holds one dish line of a table order as a serializable record, with SerialName mapping
 * snake_case keys to Kotlin properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input without a given key still decodes: parent_item_id stays
 * null and is_deal_child becomes false.
 */
@Serializable
data class TableDishDto(
    val id: String = "",
    @SerialName("order_id")
    val orderId: String = "",
    @SerialName("item_name")
    val itemName: String = "",
    val unit: String = "",
    val quantity: Int = 0,
    @SerialName("unit_price")
    val unitPrice: Double = 0.0,
    @SerialName("total_price")
    val totalPrice: Double = 0.0,
    @SerialName("flavor_text")
    val flavorText: String = "",
    @SerialName("batch_no")
    val batchNo: Int = 0,
    @SerialName("parent_item_id")
    val parentItemId: String? = null,
    @SerialName("is_deal_child")
    val isDealChild: Boolean = false,
)
