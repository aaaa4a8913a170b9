/*
 * Decides what happens on checkout when unsent cart lines exist: ask the user, optionally submit
 * those lines, then open checkout only after the submit has settled successfully.
 */
package cn.obnetix.merchant.ui.order

/**
 * 结账入口的「二次确认」判定：购物车（pending 行）非空时，收款前需确认是否先下单。
 * 纯函数，不引用任何 Android 类型。
 */
object CheckoutConfirm {

    /** 仅结账提示语：未下单菜品不计入本单。 */
    const val CHECKOUT_ONLY_HINT = "仅结账：未下单的菜品不会计入本单"

    /** 确认弹窗标题：还有几件菜品尚未下单。 */
    fun title(pendingCount: Int): String = "还有 $pendingCount 件菜品未下单，是否先下单再结账？"

    /** 只要 pending（购物车）非空就弹"是否先下单"确认，否则直接收款。 */
    fun onCheckoutTap(pendingCount: Int): CheckoutTap =
        if (pendingCount > 0) CheckoutTap.AskToConfirm else CheckoutTap.OpenNow

    /** 确认弹窗点「下单」时真正提交 pending（"仅结账"不提交）。 */
    fun shouldArmSubmit(pendingCount: Int, submitting: Boolean): Boolean =
        pendingCount > 0 && !submitting

    /**
     * 提交完成后判定：空闲 / 等待 / 开收银台 / 中止。
     * 成功态须 pendingCount == 0 且已有订单。
     */
    fun afterSubmit(
        awaiting: Boolean,
        submitting: Boolean,
        pendingCount: Int,
        submitError: String?,
        hasOrder: Boolean,
    ): SubmitThenCheckoutResult =
        when {
            // The checks are ordered. If awaiting is false, no flow is running. A submit still in
            // flight waits, and any error aborts. For example, pendingCount 0 with hasOrder true
            // opens checkout, while pendingCount 2 after the submit falls through to Abort.
            !awaiting -> SubmitThenCheckoutResult.Idle
            submitting -> SubmitThenCheckoutResult.Waiting
            submitError != null -> SubmitThenCheckoutResult.Abort
            pendingCount == 0 && hasOrder -> SubmitThenCheckoutResult.OpenCheckout
            else -> SubmitThenCheckoutResult.Abort
        }
}
