/*
 * Maps each table filter chip to the TableStatus values it accepts, so a table list can be
 * narrowed by calling matches on each resolved status.
 */
package cn.obnetix.merchant.ui.cashier

/** 桌台过滤 chip。 */
enum class TableFilter(val label: String) {
    All("全部"),
    Idle("空闲"),
    InUse("就餐中"),
    PendingCheckout("待结账");

    /** 状态是否命中该 chip。All 全放；InUse 含超时（超时也是就餐中）。 */
    fun matches(status: TableStatus): Boolean = when (this) {
        All -> true
        Idle -> status == TableStatus.Idle
        InUse -> status == TableStatus.InUse || status == TableStatus.Overtime
        PendingCheckout -> status == TableStatus.PendingCheckout
    }
}
