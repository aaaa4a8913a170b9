/*
 * One returned line: order item id, sent as order_item_id, and quantity.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReturnItemBody(
    @SerialName("order_item_id") val orderItemId: String,
    val quantity: Int
)
