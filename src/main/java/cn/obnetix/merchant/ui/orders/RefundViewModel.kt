/*
 * Drives a refund screen: it loads an order to learn its refundable balance, validates the typed
 * amount and reason, asks for confirmation when the amount equals the whole balance, then sends
 * one refund and maps the reply to a success, processing or failed result. All screen data lives
 * in one `RefundUiState` flow, and every change goes through `update`. Order loads started by
 * `load` and `refreshOrder` share a counter, so only the newest fetch may write order data. After
 * a submission, `finished` stays set, which ends any further submit. A result that is still
 * processing can be re-checked with `refreshRefundStatus`.
 */
package cn.obnetix.merchant.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.RefundDto

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The refund screen's state holder.
 *
 * It loads the original order to learn how much is refundable, then submits a
 * refund through [OrderQueryRepository.refund].
 *
 * RULES ENFORCED HERE:
 *  - The amount is entered in yuan and validated (2dp, >0, <= remaining).
 *  - A FULL refund for the exact remaining amount needs explicit operator
 *    confirmation before it may be sent.
 *  - A refund that did not succeed is reported as failed, never as success.
 */
class RefundViewModel(
    private val orderId: String,
    private val repository: OrderQueryRepository,
) : ViewModel() {

    /**
     * The state starts with only the order id; the order, amount and balance are filled in by the
     * first load that finishes.
     */
    private val _state = MutableStateFlow(RefundUiState(orderId = orderId))
    val state: StateFlow<RefundUiState> = _state.asStateFlow()

    /**
     * Monotonic load generation. [load] initial-loads the order; [refreshOrder]
     * re-fetches it after a refund attempt. Both stamp every load they start with
     * a fresh token and only apply their result if it is STILL the newest — this,
     * not "is a reload in flight", is what orders concurrent loads.
     */
    private var loadToken = 0

    /**
     * The load starts as soon as the model is built, so the screen never has to trigger the first
     * fetch.
     */
    init {
        load()
    }

    /** (Re)loads the original order. */
    fun load() {
        val token = ++loadToken
        // The spinner flag is set only while no order is shown yet, so a reload keeps the current
        // order on screen without a spinner.
        _state.update { it.copy(loadingOrder = it.order == null, loadError = null) }
        viewModelScope.launch {
            when (val r = repository.detail(orderId)) {
                is ApiResult.Ok -> if (token == loadToken) {
                    applyOrder(r.value.toUi(), token)
                }
                else -> if (token == loadToken) {
                    // Only fail the load if this is still the newest load — a stale
                    // failure from a superseded reload must not overwrite success.
                    _state.update { it.copy(loadingOrder = false, loadError = ErrorMapper.messageOf(r)) }
                }
            }
        }
    }

    fun retry() = load()

    fun onAmountChange(text: String) {
        // Editing the amount drops a pending full-refund prompt, because the prompt was for the
        // old text; it keeps only a Failed result and clears any other.
        _state.update { it.copy(amountText = text, errorMessage = null, needsFullConfirm = false, result = it.result as? RefundResult.Failed) }
    }

    fun onReasonChange(text: String) {
        _state.update { it.copy(reason = text, reasonError = null, result = it.result as? RefundResult.Failed) }
    }

    /** Dismisses a terminal result that is just an error. */
    fun dismissResult() {
        // Only a Failed result can be dismissed; a Success or Processing result stays so it cannot
        // be lost by a tap.
        _state.update { it.copy(result = if (it.result is RefundResult.Failed) null else it.result) }
    }

    /**
     * Dismisses a failed refund-status VERIFICATION. The refund's own result is
     * untouched, so the cashier can read it and still retry the check.
     */
    fun dismissStatusRefreshError() {
        _state.update { it.copy(statusRefreshError = null) }
    }

    /** Cancels the full-refund confirmation dialog. */
    fun cancelFullConfirm() {
        _state.update { it.copy(needsFullConfirm = false) }
    }

    /** Validates and submits. A full refund first asks for confirmation. */
    fun submit() {
        val s = _state.value
        // `finished` is set by `send` and nothing shown clears it, so once a refund has been sent,
        // later calls here do nothing.
        if (s.submitting || s.finished) return
        val order = s.order ?: run {
            _state.update { it.copy(errorMessage = "订单还没加载完成，请稍后重试") }
            return
        }

        // Local refundability gate: explain why the order cannot be refunded,
        // checking each state in turn.
        if (!order.canRefund) {
            // The order of the branches matters: an unpaid order is reported first, then a refund
            // in progress; the cash message applies only while some balance is left.
            val msg = when {
                order.payStatus != "success" -> "订单未支付，无法退款"
                order.refundStatus == "pending" -> "有退款处理中，请稍后"
                order.hasCashLeg && order.refundableCents > 0L -> "含现金收款，请线下退款"
                else -> "当前订单已无可退余额"
            }
            _state.update { it.copy(errorMessage = msg) }
            return
        }

        // Amount validation runs only after the gate passes; a null from the parser means the text
        // could not be read as an amount.
        val cents = Money.parseYuan(s.amountText)
        val amountError = when {
            cents == null -> "请输入退款金额（元，最多两位小数）"
            cents <= 0L -> "退款金额必须大于 0"
            // The limit is the state's `refundableCents`, which `applyOrder` copies from the
            // latest loaded order.
            cents > s.refundableCents -> "退款金额不能超过可退金额 ${Money.format(s.refundableCents)}"
            else -> null
        }
        // Bound the reason length.
        val reason = s.reason.trim()
        // The limit applies to the trimmed text, so 201 characters after trimming is rejected,
        // while 200 plus outer spaces passes.
        val reasonError = if (reason.length > REASON_MAX) "退款原因不能超过 $REASON_MAX 字" else null

        // Both errors are set in one update, so the amount and reason messages appear together.
        if (amountError != null || reasonError != null) {
            _state.update { it.copy(errorMessage = amountError, reasonError = reasonError, needsFullConfirm = false) }
            return
        }

        // A refund for the exact remaining amount is FULL → confirm first.
        if (cents == s.refundableCents) {
            _state.update { it.copy(errorMessage = null, reasonError = null, needsFullConfirm = true) }
            return
        }

        // The non-null assertion holds because a null amount always sets `amountError` and returns
        // above.
        send(amountCents = cents!!, reason = reason)
    }

    /**
     * Confirms and sends a full (remaining) refund. Only acts while the
     * confirmation is pending and nothing has been submitted yet.
     */
    fun confirmFullRefund() {
        val s = _state.value
        if (!s.needsFullConfirm || s.submitting || s.finished) return
        // The amount is checked again because a load between the prompt and the confirm can lower
        // `refundableCents`; the reason length is not checked again.
        val cents = Money.parseYuan(s.amountText)
        val amountError = when {
            cents == null -> "请输入退款金额（元，最多两位小数）"
            cents <= 0L -> "退款金额必须大于 0"
            cents > s.refundableCents -> "退款金额不能超过可退金额 ${Money.format(s.refundableCents)}"
            else -> null
        }
        if (amountError != null || cents == null) {
            _state.update { it.copy(errorMessage = amountError, needsFullConfirm = false) }
            return
        }
        // The prompt is closed before `send`, so the dialog cannot confirm a second time.
        _state.update { it.copy(needsFullConfirm = false) }
        send(amountCents = cents, reason = s.reason.trim())
    }

    /**
     * Re-checks the status of a refund that is still processing. No new money
     * moves — it only re-queries [repository]`.refundDetail`.
     *
     * On a terminal status the order is re-read too, so the screen reflects the
     * latest ledger.
     */
    fun refreshRefundStatus() {
        val s = _state.value
        // Only a Processing result can be re-checked; any other result makes this call do nothing.
        val pending = s.result as? RefundResult.Processing ?: return
        // A VERIFICATION in flight must not be re-entered (would stack fetches).
        if (s.statusRefreshing) return
        _state.update { it.copy(statusRefreshing = true, statusRefreshError = null) }

        viewModelScope.launch {
            when (val r = repository.refundDetail(pending.refund.id)) {
                is ApiResult.Ok -> {
                    when (r.value.status) {
                        "success" -> {
                            // `refreshOrder` runs before the result is set, so the new order is
                            // already on screen when Success appears; `statusRefreshing` stays
                            // true until then and blocks a second check.
                            refreshOrder()
                            _state.update { it.copy(result = RefundResult.Success(r.value), statusRefreshing = false) }
                        }
                        "pending" -> {
                            // Still processing — keep the result, with the latest snapshot.
                            _state.update { it.copy(result = RefundResult.Processing(r.value), statusRefreshing = false) }
                        }
                        else -> {
                            // failed / unknown terminal → re-read the order.
                            refreshOrder()
                            _state.update { it.copy(result = RefundResult.Failed(refundBodyText(r.value)), statusRefreshing = false) }
                        }
                    }
                }
                // A failed verification is reported in its own error area; the
                // refund's result stays untouched.
                else -> _state.update { it.copy(statusRefreshError = ErrorMapper.messageOf(r), statusRefreshing = false) }
            }
        }
    }

    /**
     * The amount arrives already validated; `send` checks nothing itself.
     */
    private fun send(amountCents: Long, reason: String) {
        // Mark finished up front so a rapid second submit can never slip past.
        _state.update { it.copy(submitting = true, finished = true, errorMessage = null, reasonError = null) }
        viewModelScope.launch {
            // A transport or API error and a reply with an unknown status both end as Failed, but
            // with different message sources.
            val outcome = when (val r = repository.refund(orderId, amountCents, reason)) {
                is ApiResult.Ok -> when (r.value.status) {
                    "success" -> RefundResult.Success(r.value)
                    // pending = submitted, not yet settled.
                    "pending" -> RefundResult.Processing(r.value)
                    // `failed` and any unknown value are a refund that did NOT succeed.
                    else -> RefundResult.Failed(refundBodyText(r.value))
                }
                else -> RefundResult.Failed(ErrorMapper.messageOf(r))
            }
            // Re-read the order so the detail behind this screen is fresh.
            refreshOrder()
            // `submitting` is cleared only after the order refresh ends, so the busy state covers
            // both network calls.
            _state.update {
                it.copy(
                    submitting = false,
                    result = outcome,
                )
            }
        }
    }

    /**
     * Re-fetches the original order so the detail the cashier returns to shows the
     * post-refund state. Used after every submit outcome and terminal status check,
     * so it shares the load token: a refresh can never be overwritten by an older
     * in-flight load.
     */
    private suspend fun refreshOrder() {
        // Taking a new token makes any `load` still in flight stale, so its late result is
        // dropped.
        val token = ++loadToken
        when (val fresh = repository.detail(orderId)) {
            is ApiResult.Ok -> if (token == loadToken) applyOrder(fresh.value.toUi(), token)
            else -> if (token == loadToken) {
                // Surface it WITHOUT wiping the on-screen order.
                _state.update { it.copy(loadingOrder = false, loadError = ErrorMapper.messageOf(fresh)) }
            }
        }
    }

    /**
     * This is the final token check, so a superseded fetch cannot write order data even if a
     * caller skipped its own check.
     */
    private fun applyOrder(order: OrderDetailUi, token: Int) {
        if (token != loadToken) return // superseded by a newer load
        _state.update {
            it.copy(
                order = order,
                loadingOrder = false,
                loadError = null,
                // Seed the amount once, with the full refundable balance.
                amountText = if (it.amountText.isBlank()) Money.yuanText(order.refundableCents) else it.amountText,
                refundableCents = order.refundableCents,
            )
        }
    }

    /** Cashier wording for a refund that terminated without success. */
    private fun refundBodyText(refund: RefundDto): String =
        "退款未成功（${refundStatusText(refund.status)}），请稍后在订单详情核对"

    /**
     * `REASON_MAX` is public, so other code can read the same limit.
     */
    companion object {
        /** Maximum length of a refund reason. */
        const val REASON_MAX = 200
    }
}

/** 将退款状态映射为中文显示文本。 */
fun refundStatusText(status: String): String = when (status) {
    "pending" -> "退款处理中"
    "success" -> "已退款"
    "failed" -> "退款失败"
    else -> status.ifBlank { "未知状态" }
}
