/*
 * Holds the state of a merchant reservation screen as one immutable UI state flow and changes it
 * through copy updates. Deposit QR polling runs as a single cancellable job. It queries the
 * deposit each round and now and then checks the reservation itself. Dish confirmation is guarded
 * per dish by an in-flight key. Invite loading remembers its target reservation, and closing
 * invites bumps a load counter and clears all invite fields.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel(
    private val reservations: ReservationRepository,
    private val pollIntervalMs: Long,
    private val maxPollAttempts: Int
) : ViewModel() {
    /**
     * Guards repeated writes: when begin returns false for a key, the action returns at once and
     * is dropped.
     */
    private val writeInFlight = InFlight()
    private val _state = MutableStateFlow(ReservationUiState())
    val state: StateFlow<ReservationUiState> = _state.asStateFlow()

    /**
     * Holds at most one deposit poll. Starting a new poll cancels the old one, so two loops never
     * write the same QR fields.
     */
    private var depositPollJob: Job? = null
    private var inviteLoadToken = 0
    private var inviteReservationId: String? = null

    fun closeDepositQr() {
        // The job is cancelled before the state is cleared, so a running poll is stopped as the
        // dialog closes.
        depositPollJob?.cancel(); depositPollJob = null
        _state.update { it.copy(depositQr = null, depositPolling = false, depositMessage = null) }
    }

    private fun startDepositPolling(reservationId: String, depositId: String) {
        depositPollJob?.cancel()
        depositPollJob = launchSession {
            var attempts = 0
            var lastError: String? = null
            // Each round sleeps first. For example, 3000 ms and 60 attempts watch the QR for about
            // three minutes before the timeout message.
            while (attempts < maxPollAttempts) {
                delay(pollIntervalMs)
                // Checked after every sleep, so clearing depositPolling elsewhere ends the loop
                // even without a cancel.
                if (!_state.value.depositPolling) return@launchSession
                // Every fifth attempt, stop if the reservation itself is no longer valid.
                if ((attempts + 1) % 5 == 0) {
                    // Because attempts starts at 0, this check runs on rounds 5, 10, 15 and so on,
                    // before that round's deposit query.
                    val detail = reservations.get(reservationId)
                    if (detail is ApiResult.Ok && _state.value.effectiveStatusOf(detail.value) in setOf("expired", "cancelled")) {
                        _state.update { it.copy(notice = "预订已失效，二维码停止收款", depositQr = null, depositPolling = false, depositMessage = null) }
                        openDetail(reservationId); reload(false); return@launchSession
                    }
                }
                when (val result = reservations.deposit(reservationId, depositId)) {
                    // A pending deposit keeps the poll going; any other status ends it.
                    is ApiResult.Ok -> if (result.value.status != "pending") {
                        _state.update {
                            it.copy(
                                notice = if (result.value.status == "paid") "订金已支付 ${Money.format(result.value.amountCents)}" else null,
                                depositQr = null,
                                depositPolling = false,
                                depositMessage = null
                            )
                        }
                        // Only a final status gets here. The detail and list are reloaded so they
                        // show the deposit outcome.
                        refreshDetail(); reload(false); return@launchSession
                    }
                    is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> lastError = ErrorMapper.pageMessage(result)
                }
                // Failed calls do not end polling. They count as an attempt, and the latest error
                // text replaces the generic timeout message.
                attempts++
            }
            // Reached only when attempts run out. depositQr is left as it was, so the QR stays on
            // screen.
            _state.update { it.copy(depositPolling = false, depositMessage = lastError ?: "暂未收到支付结果，请稍后刷新") }
        }
    }

    fun confirmDish(reservationId: String, dishId: String) {
        if (dishId.isBlank()) return
        // The key is per dish, so different dishes can be confirmed at the same time, while repeat
        // taps on the same dish are ignored.
        val busyKey = "reservation-dish-confirm:$dishId"
        if (!writeInFlight.begin(busyKey)) return
        _state.update { it.copy(error = null, isDishBusy = true) }
        launchSession {
            try {
                when (val result = reservations.confirmDish(reservationId, dishId)) {
                    is ApiResult.Ok -> { _state.update { it.copy(notice = "菜品已确认", isDishBusy = false) }; refreshDetail() }
                    else -> _state.update { it.copy(error = ErrorMapper.pageMessage(result), isDishBusy = false) }
                }
            } finally {
                // The finally block runs on success, failure and cancellation, so the busy flag
                // and the in-flight key are always released.
                _state.update { it.copy(isDishBusy = false) }
                writeInFlight.end(busyKey)
            }
        }
    }

    fun openInvites(reservationId: String) {
        if (reservationId.isBlank()) return
        inviteReservationId = reservationId
        _state.update { it.copy(error = null, notice = null) }
        // The detail is opened only when another reservation is on screen, so the current one is
        // not reloaded.
        if (_state.value.detail?.id != reservationId) openDetail(reservationId)
        reloadInvites(reservationId, clearGuestLink = true)
    }

    fun closeInvites() {
        inviteLoadToken += 1; inviteReservationId = null
        _state.update {
            it.copy(
                error = null,
                notice = null,
                invites = emptyList(),
                isInvitesLoading = false,
                invitesError = null,
                inviteLinks = emptyList(),
                isInviteLinksLoading = false,
                inviteLinksError = null,
                guestInviteLink = null
            )
        }
    }

    fun refreshInvites() {
        // Takes the id from the open detail first, then from the loaded invites, then the one
        // remembered by openInvites, and stops if none exists. The guest link is kept.
        val reservationId = _state.value.detail?.id ?: _state.value.invites.firstOrNull()?.reservationId ?: inviteReservationId ?: return
        reloadInvites(reservationId, clearGuestLink = false)
    }
}
