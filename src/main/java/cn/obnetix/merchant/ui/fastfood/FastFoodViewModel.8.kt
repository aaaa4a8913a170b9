/*
 * Drives the fast-food screen after checkout: a completed payment moves it to the result step and
 * fetches the queue number, and cancelling during checkout returns to the menu and closes the
 * unpaid order on the server. All screen state lives in the injected MutableStateFlow and is
 * changed only through update with copy. Each async result is checked against readGeneration and
 * the current orderId, so a reply for an older read or a different order is dropped. A failed
 * close leaves cancelError set, and retryCancelOrder needs that error before it will run.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.OrderDetailDto
import cn.obnetix.merchant.data.OrderQueryRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FastFoodViewModel(
    private val queries: OrderQueryRepository,
    private val readOrderDetail: suspend (orderId: String) -> ApiResult<OrderDetailDto>,
    private val _state: MutableStateFlow<FastFoodUiState>,
) : ViewModel() {

    private var countdownJob: Job? = null
    /**
     * 取号读取代号：进入结果阶段、取消订单时 +1。异步读取回来时核对代号与订单号，
     * 不一致的旧结果直接丢弃——保证取号码结果不会串到当前订单上。
     */
    private var readGeneration = 0

    /**
     * 支付完成后调用：进入结果阶段，清掉点餐与关单状态，带入支付金额与打印结果，
     * 启动倒计时并开始读取取号码。
     */
    fun onCheckoutPaid(payment: FastFoodPayment) {
        val current = _state.value
        val id = current.orderId ?: return
        if (current.step == FastFoodStep.Done) return   // 幂等：已进入结果阶段就不再重置
        // Any running countdown is cancelled and cleared before startCountdown runs, so only the
        // job started here stays referenced.
        countdownJob?.cancel()
        countdownJob = null
        _state.update {
            it.copy(
                cart = emptyList(), quantity = 1, selectedItem = null, note = null, promotion = null,
                checkoutError = null, placeError = null, paying = false, cancelError = null,
                step = FastFoodStep.Done, paidCents = payment.paidCents,
                estimated = payment.estimated, receiptResult = payment.receiptResult,
                ticketResult = payment.ticketResult,
                queueNumber = "", queueNumberLoading = true, queueNumberError = null,
                reprintAttempts = 0, reprinting = false, reprintError = null, reprintResult = null,
            )
        }
        startCountdown()
        // Bumping the generation before launching makes any earlier read still in flight stale.
        // The captured value lets the coroutine compare its own number: if a read holds 3 and a
        // later bump moves the counter to 4, that reply is dropped.
        readGeneration += 1
        val generation = readGeneration
        viewModelScope.launch { readQueueNumber(id, generation) }
    }

    /**
     * 重新读取取号码：正在读取时忽略；沿用当前读取代号重发订单详情。
     */
    fun retryQueueNumber() {
        val current = _state.value
        val id = current.orderId ?: return
        if (current.queueNumberLoading) return
        _state.update { it.copy(queueNumberLoading = true, queueNumberError = null) }
        // The retry reuses the current generation, so it stays valid until the next payment or
        // cancel bumps the counter.
        viewModelScope.launch { readQueueNumber(id, readGeneration) }
    }

    /** 读取订单详情中的取号码；代号或订单已变化则丢弃结果，号码为空时提示未下发。 */
    private suspend fun readQueueNumber(orderId: String, generation: Int) {
        val result = readOrderDetail(orderId)
        // Both checks run after the suspend returns, because a payment, a cancel or a new order
        // may have changed state meanwhile.
        if (generation != readGeneration) return
        if (_state.value.orderId != orderId) return
        if (result is ApiResult.Ok) {
            val code = result.value.queueNumber
            _state.update {
                it.copy(
                    queueNumber = code, queueNumberLoading = false,
                    queueNumberError = if (code.isBlank()) "服务端还没下发号票号" else null,
                )
            }
        } else {
            _state.update { it.copy(queueNumberLoading = false, queueNumberError = ErrorMapper.messageOf(result)) }
        }
    }

    // ---------- 结算中：取消订单 ----------

    /**
     * 结算中取消订单：回到点餐界面，使在途的取号读取失效，并关闭未支付的订单；
     * 没有订单号时直接清掉本地订单号。
     */
    fun cancelOrder() {
        val current = _state.value
        if (current.step != FastFoodStep.Checkout) return
        val id = current.orderId
        // Cancelling invalidates any queue-number read still in flight for this order.
        readGeneration += 1
        _state.update {
            it.copy(
                step = FastFoodStep.Menu, placing = false, placeError = null,
                cancelError = null,
            )
        }
        // A null or blank id is only cleared locally, and no close request is sent.
        if (id.isNullOrBlank()) {
            _state.update { it.copy(orderId = null) }
            return
        }
        closeUnpaidOrder(id)
    }

    /** 关单失败后重试关单；正在关单时不重复发起。 */
    fun retryCancelOrder() {
        val current = _state.value
        val id = current.orderId ?: return
        // A retry is allowed only back on the menu, after a failed close, with no close already
        // running.
        if (current.step != FastFoodStep.Menu ||
            current.cancelError == null ||
            current.closingOrder
        ) return
        closeUnpaidOrder(id)
    }

    /** 关闭未支付快餐单；服务端回报订单已是终态也按成功处理，释放订单号。 */
    private fun closeUnpaidOrder(id: String) {
        _state.update { it.copy(closingOrder = true, cancelError = null) }
        viewModelScope.launch {
            val result = queries.close(id)
            when {
                // An error meaning the order is already gone or final counts as a successful
                // close, which frees the order id.
                result is ApiResult.ApiError && isOrderAlreadyTerminal(result) -> {
                    releaseIfSameOrder(id)
                }
                result is ApiResult.Ok -> releaseIfSameOrder(id)
                else -> _state.update {
                    it.copy(
                        closingOrder = false,
                        cancelError = "未付款快餐单未能取消：${ErrorMapper.messageOf(result)}",
                    )
                }
            }
        }
    }

    /** 当前订单仍是这张时清掉订单号与取消错误；否则只结束关单状态，不动当前界面。 */
    private fun releaseIfSameOrder(orderId: String) {
        _state.update {
            // The order may have been replaced while the close ran, so only a matching id is
            // cleared.
            if (it.orderId == orderId) {
                it.copy(
                    orderId = null, closingOrder = false, cancelError = null,
                )
            } else {
                it.copy(
                    closingOrder = false,
                )
            }
        }
    }

    /** 服务端终态关单错误：404/40400 视为订单已不存在，400 仅匹配列出的终态 message。 */
    private fun isOrderAlreadyTerminal(error: ApiResult.ApiError): Boolean =
        when {
            // A 404 or code 40400 counts regardless of the message, while a 400 counts only if its
            // message contains one of the listed texts.
            error.http == 404 || error.code == 40400 -> true
            error.http == 400 -> TERMINAL_ORDER_MESSAGES.any { error.message.contains(it) }
            else -> false
        }

    companion object {
        /** 关单时表示订单已是终态的服务端 message。 */
        private val TERMINAL_ORDER_MESSAGES = listOf(
            "已付款的订单不能直接关闭，请走退款流程",
            "已出餐的订单不能完成；已是最终状态",
            "已报损的订单不能完成；已是最终状态",
        )
    }
}
