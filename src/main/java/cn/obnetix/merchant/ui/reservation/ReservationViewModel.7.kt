/*
 * Runs the reservation deposit writes: starting an online deposit payment, recording an offline
 * deposit, and fully refunding a deposit. Each write follows the same order. It claims the shared
 * in-flight key, marks the state as writing, calls the repository inside launchSession, folds the
 * ApiResult into _state, and releases the key in finally. Success either starts deposit polling or
 * refreshes the detail and list, while failure turns the result into a page message through
 * ErrorMapper.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel(
    private val merchantId: String?,
    private val tokenStore: TokenStore,
    private val reservations: ReservationRepository,
) : ViewModel() {

    /**
     * Every change goes through update, which applies each copy atomically to the latest value, so
     * writes from the launched blocks do not overwrite one another.
     */
    private val _state = MutableStateFlow(ReservationUiState())
    /**
     * All three writes use the same key, "reservation-write", and each one returns without
     * touching state when begin returns false.
     */
    private val writeInFlight = InFlight()

    // ── 创建线上环境定金单 ─────────────────────────────────

    fun createNativeDeposit(id: String) {
        if (!writeInFlight.begin("reservation-write")) return
        // Clearing nativePaymentStatus here keeps a status left over from an earlier payment from
        // showing next to the new request.
        _state.update {
            it.copy(
                writing = true,
                writeError = null,
                nativePaymentStatus = null,
            )
        }
        // The finally block below runs even if the call throws or is cancelled, so writing is
        // reset and the key is always released.
        launchSession {
            try {
                when (val result = reservations.createNativeDeposit(id)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                writing = false,
                                nativePayment = result.value,
                                nativePaymentCounted = true,
                                nativePaymentStatus = null,
                            )
                        }
                        // The deposit is nullable, so polling starts only when the response
                        // carries a deposit id.
                        val depositId = result.value.deposit?.id
                        if (depositId != null) {
                            startDepositPolling(id, depositId)
                        }
                    }
                    else -> {
                        // This write refreshes detail only on failure; a success relies on the
                        // polling started above.
                        _state.update {
                            it.copy(
                                writeError = ErrorMapper.pageMessage(result),
                                writing = false,
                            )
                        }
                        refreshDetail()
                    }
                }
            } finally {
                _state.update { it.copy(writing = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    // ── 登记线下定金 ──────────────────────────────────────

    fun createOfflineDeposit(id: String, amountCents: Long, note: String) {
        // Zero passes this check and only negatives are rejected. For example, -1 sets writeError
        // and returns before begin, so the key is never claimed and needs no release.
        if (amountCents < 0L) {
            _state.update { it.copy(writeError = "订金金额不能为负数") }
            return
        }
        if (!writeInFlight.begin("reservation-write")) return
        _state.update {
            it.copy(
                writing = true,
                writeError = null,
            )
        }
        launchSession {
            try {
                // The note is trimmed before sending, so surrounding whitespace is never stored.
                when (val result = reservations.createOfflineDeposit(id, amountCents, note.trim())) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                writeNotice = "已登记线下订金 ${cn.obnetix.merchant.core.Money.format(result.value.amountCents)}",
                                writing = false,
                            )
                        }
                        // After a recorded deposit, both the detail and the list are reloaded;
                        // guardRefresh is passed as false on this path.
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> {
                        _state.update {
                            it.copy(
                                writeError = ErrorMapper.pageMessage(result),
                                writing = false,
                            )
                        }
                    }
                }
            } finally {
                _state.update { it.copy(writing = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

    // ── 订金全额退款 ─────────────────────────

    fun refundDeposit(id: String, depositId: String) {
        if (!writeInFlight.begin("reservation-write")) return
        _state.update {
            it.copy(
                writing = true,
                writeError = null,
            )
        }
        launchSession {
            try {
                // The notice shows refundedCents from the response, not any amount held locally.
                when (val result = reservations.refundDeposit(id, depositId)) {
                    is ApiResult.Ok -> {
                        _state.update {
                            it.copy(
                                writeNotice = "订金已全额退款 ${cn.obnetix.merchant.core.Money.format(result.value.refundedCents)}",
                                writing = false,
                            )
                        }
                        // This is the same refresh-then-reload order used after an offline
                        // deposit.
                        refreshDetail()
                        reload(guardRefresh = false)
                    }
                    else -> {
                        _state.update {
                            it.copy(
                                writeError = ErrorMapper.pageMessage(result),
                                writing = false,
                            )
                        }
                    }
                }
            } finally {
                // This repeats the reset that both branches already made, for the case where
                // neither branch finishes.
                _state.update { it.copy(writing = false) }
                writeInFlight.end("reservation-write")
            }
        }
    }

}
