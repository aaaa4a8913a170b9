/*
 * One order item to move, with the quantity to move, under the keys order_item_id and quantity.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class MoveDishItemBody(@SerialName("order_item_id") val orderItemId: String, val quantity: Int)
