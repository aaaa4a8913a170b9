/*
 * Request body listing the order items to return; reason defaults empty.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ReturnDishesBody(
    val items: List<ReturnItemBody>,
    val reason: String = ""
)
