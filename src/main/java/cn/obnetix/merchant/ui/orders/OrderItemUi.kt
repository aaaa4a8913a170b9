/*
 * Holds one order line for display, where remaining clamps quantity at zero and returnable is true
 * only when it stays positive.
 */
package cn.obnetix.merchant.ui.orders

/** 订单品项行。 */
data class OrderItemUi(
    val id: String,
    val name: String,
    val quantity: Int,
    val returnedQuantity: Int,
    val unitPriceCents: Long,
    val totalCents: Long,
    val remark: String,
) {
    val remaining: Int get() = quantity.coerceAtLeast(0)
    val returnable: Boolean get() = remaining > 0
}
