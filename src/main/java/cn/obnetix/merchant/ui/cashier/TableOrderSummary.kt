package cn.obnetix.merchant.ui.cashier

/**
 * 开台订单轻量摘要（驱动"待结账"/"用餐时长"）。
 */
data class TableOrderSummary(
    val status: String = "dining",
    val openedAtMillis: Long? = null,
    val checkoutRequested: Boolean = false,
)
