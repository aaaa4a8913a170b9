/*
 * Pairs an order item id with a quantity for one return line.
 */
package cn.obnetix.merchant.ui.orders

data class ReturnLineRequest(val orderItemId: String, val quantity: Int)
