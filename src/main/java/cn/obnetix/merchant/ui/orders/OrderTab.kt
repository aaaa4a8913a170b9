/*
 * Defines the order list filter tabs: All has no status filter, and Completed matches every closed
 * order.
 */
package cn.obnetix.merchant.ui.orders

enum class OrderTab(
    val label: String,
    val status: String?,
) {
    All("全部", null),
    Dining("就餐中", STATUS_DINING),
    Settling("待结账", STATUS_SETTLING),
    Completed("已完成", STATUS_CLOSED),
    Cancelled("已取消", STATUS_CANCELLED),
}
