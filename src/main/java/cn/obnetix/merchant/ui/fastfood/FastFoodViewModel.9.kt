/*
 * Runs the fast-food order cycle for one screen, keeping all UI state in a single state flow. A
 * tracked countdown job auto-advances to the next order, and the user can also advance or cancel
 * it by hand. Advancing resets the order fields and increments readGeneration, so a ticket reprint
 * still running drops its result.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.TerminalRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FastFoodViewModel(
    private val terminals: TerminalRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FastFoodUiState())
    private var countdownJob: Job? = null

    /**
     * Counts down one step per second from AUTO_MS; with 3, the display shows 3, 2, 1, 0 and then
     * moves to the next order.
     */
    private fun startCountdown() {
        // Cancels any earlier countdown, so only one loop ever writes the countdown field.
        countdownJob?.cancel()
        _state.update { it.copy(countdown = AUTO_MS) }
        countdownJob = viewModelScope.launch {
            var remaining = AUTO_MS
            // Waits before the first decrement, so the starting value shows for a full second.
            delay(1000)
            while (true) {
                remaining -= 1
                _state.update { it.copy(countdown = remaining) }
                if (remaining <= 0) {
                    nextOrder()
                    return@launch
                }
                delay(1000)
            }
        }
    }

    fun cancelCountdown() {
        // Does nothing when no countdown is tracked, leaving state untouched.
        if (countdownJob == null) return
        countdownJob?.cancel()
        countdownJob = null
        _state.update { it.copy(countdown = 0) }
    }

    fun onNextOrder() {
        // Cancels first, so the loop cannot also call nextOrder and reset twice.
        countdownJob?.cancel()
        countdownJob = null
        nextOrder()
    }

    private var readGeneration = 0

    private fun nextOrder() {
        countdownJob = null
        // Makes every reprint started before this point drop its result.
        readGeneration++
        _state.update { it.copy(step = FastFoodStep.Menu, cart = emptyList(),
            nextSquare = false, error = null, qrbody = null, writing = false, countdown = 0,
            cardUid = null, cardInfo = null, readError = null, payResult = null, passwordInput = "",
            pendingNoCard = false, noCardError = null, pendingPasswordFallback = false,
            passwordFallbackError = null, orderId = null, orderAmount = 0L, noCardPaid = false, printResult = null,
            reprinting = false, reprintError = null, reprintToast = null) }
        // 立即刷新今日单数
        loadTodayOrderCount()
    }

    fun reprintTicket() {
        val s = _state.value
        val oid = s.orderId ?: return
        // Ignores repeat taps while a reprint is in flight.
        if (s.reprinting) return
        val gen = readGeneration
        _state.update { it.copy(reprinting = true, reprintError = null, reprintToast = null) }
        viewModelScope.launch {
            val res = terminals.withTerminal { reprintTicketResult(it, oid) }
            // Drops the result if the order changed during the terminal call; nextOrder has
            // already cleared the reprinting flag.
            if (gen != readGeneration || _state.value.orderId != oid) return@launch
            when (res) {
                is ApiResult.Ok -> {
                    val pr = res.value
                    if (pr.ok) {
                        _state.update { it.copy(reprinting = false, printResult = pr,
                            reprintToast = "号票已补打", reprintError = null) }
                    } else {
                        // Falls back to a default message when the printer's error is blank.
                        _state.update { it.copy(reprinting = false, printResult = pr,
                            reprintError = pr.error.ifBlank { "号票补打失败" }, reprintToast = null) }
                    }
                }
                else -> _state.update { it.copy(reprinting = false,
                    reprintError = ErrorMapper.messageOf(res)) }
            }
        }
    }

    companion object {
        /**
         * Number of one-second ticks before the screen auto-advances.
         */
        const val AUTO_MS = 3
    }
}
