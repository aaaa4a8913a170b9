/*
 * One order line with unit price, quantity and remark; menuItemId may be null.
 */
package cn.obnetix.merchant.ui.cashier

data class OrderLineUi(
    val id: String,
    val menuItemId: String?,
    val name: String,
    val unitPriceCents: Long,
    val quantity: Int,
    val remark: String,
    val batchNo: Int = 1,
    val flavorText: String = "",
)
