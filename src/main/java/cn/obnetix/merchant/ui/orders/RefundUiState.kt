/*
 * Holds the refund screen's state as one immutable value and derives from it whether the form may
 * be edited and submitted. Submission needs no request in flight, no refund sent before,
 * an amount in cents within refundableCents, and a trimmed reason of at most 200 characters.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.core.Money

/**
 * 退款界面的状态。
 *
 * @property amountText 输入的原始文本（元，如 "12.50"）。
 * @property reason 退款原因（可为空）。
 * @property refundableCents 该笔订单的最大可退金额（分）。
 * @property attempted 用户是否至少触发过一次提交。
 */
data class RefundUiState(
    val orderId: String = "",
    val order: OrderDetailUi? = null,
    val loadingOrder: Boolean = true,
    val loadError: String? = null,

    val amountText: String = "",
    val reason: String = "",
    val refundableCents: Long = 0L,

    val errorMessage: String? = null,
    val reasonError: String? = null,

    val submitting: Boolean = false,
    val needsFullConfirm: Boolean = false,
    val attempted: Boolean = false,
    /** 已发出过一次退款：之后不再提交（失败也不重发，须回订单详情核对）。 */
    val finished: Boolean = false,
    val result: RefundResult? = null,

    val statusRefreshing: Boolean = false,
    val statusRefreshError: String? = null,
) {
    val amountCents: Long? get() = Money.parseYuan(amountText)
    val canEdit: Boolean get() = !submitting && !finished
    /**
     * A null amount counts as invalid; with refundableCents 1250, values 1 to 1250 pass while 0
     * and 1251 fail.
     */
    val amountValid: Boolean get() = amountCents?.let { it > 0 && it <= refundableCents } == true
    val reasonValid: Boolean get() = reason.trim().length <= 200
    val formValid: Boolean get() = amountValid && reasonValid
    val canSubmit: Boolean get() = canEdit && formValid
}
