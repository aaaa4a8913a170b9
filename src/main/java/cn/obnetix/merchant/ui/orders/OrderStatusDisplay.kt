/*
 * Pairs a status label with the tone used to style it.
 */
package cn.obnetix.merchant.ui.orders

data class OrderStatusDisplay(
    val text: String,
    val tone: OrderTone,
)
