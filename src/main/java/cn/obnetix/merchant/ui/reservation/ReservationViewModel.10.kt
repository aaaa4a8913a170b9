/*
 * Holds the reservation screen's state in a single MutableStateFlow and runs guest writes (seat
 * assignment, guest deletion, invite-link creation) as coroutines started through launchSession.
 * Each write checks its inputs first and takes the "reservation-invite" key on writeInFlight. It
 * then sets inviteWriting, calls ReservationRepository, and records either a notice or an
 * ErrorMapper page message. A finally block always clears inviteWriting and releases the key.
 * onCleared cancels sessionJob and depositPollJob.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * These notice strings are written into actionError or actionMessage on the UI state.
 */
private const val ASSIGN_REQUIRED_NOTICE = "\u9009\u62e9\u684c\u53f0\u540e\u5fc5\u987b\u586b\u5199\u5ea7\u4f4d\u53f7"
private const val ASSIGN_LENGTH_NOTICE = "\u5ea7\u4f4d\u53f7\u6700\u591a 20 \u4e2a\u5b57\u7b26"
private const val GUEST_DELETED_NOTICE = "\u5df2\u5220\u9664\u597d\u53cb"
private const val CONFIRMED_NOTICE = "\u9884\u8ba2\u5df2\u786e\u8ba4"
private const val PENDING_DEPOSIT_NOTICE = "\u5df2\u786e\u8ba4\uff0c\u7b49\u5f85\u6536\u53d6\u8ba2\u91d1"
private const val UPDATED_NOTICE = "\u5df2\u66f4\u65b0\u9884\u8ba2"

class ReservationViewModel(private val reservations: ReservationRepository) : ViewModel() {
  private val _state = MutableStateFlow(ReservationUiState())
  private val writeInFlight = InFlight()
  private var depositPollJob: Job? = null
  /**
   * A var, so it can be replaced with a new SupervisorJob; onCleared cancels whichever job it
   * holds at that moment.
   */
  private var sessionJob: CompletableJob = SupervisorJob()

  fun assignSeat(
    reservationId: String,
    guestId: String,
    tableId: String?,
    seatLabel: String,
  ) {
    // Trimming comes before both checks, so "  A12  " is sent as "A12" (length 3), while 21
    // non-space characters fail the length check.
    val trimmedSeat = seatLabel.trim()
    // A blank guestId returns silently, with no error written to state.
    if (guestId.isBlank()) return
    // A null tableId means the seat is being removed, so an empty seat label is accepted only in
    // that case.
    if (tableId != null && trimmedSeat.isEmpty()) {
      _state.update { it.copy(actionError = ASSIGN_REQUIRED_NOTICE) }
      return
    }
    if (trimmedSeat.length > 20) {
      _state.update { it.copy(actionError = ASSIGN_LENGTH_NOTICE) }
      return
    }
    // All three guest writes use this same key, and a false result from begin drops the call
    // before any state changes.
    if (!writeInFlight.begin("reservation-invite")) return
    _state.update { it.copy(inviteWriting = true, actionError = null, actionMessage = null) }
    launchSession {
      try {
        when (val result = reservations.assignTable(reservationId, guestId, tableId, trimmedSeat)) {
          is ApiResult.Ok -> {
            _state.update {
              it.copy(actionMessage = if (tableId == null) REMOVE_SEAT_NOTICE else ASSIGN_SEAT_NOTICE)
            }
            // A reload runs only after a successful write; on failure the old invite list stays as
            // it was.
            reloadInvites(reservationId, clearGuestLink = false)
          }
          else -> _state.update { it.copy(actionError = ErrorMapper.pageMessage(result)) }
        }
      } finally {
        // Running in finally clears the flag and releases the key even when the repository call
        // throws or the coroutine is cancelled.
        _state.update { it.copy(inviteWriting = false) }
        writeInFlight.end("reservation-invite")
      }
    }
  }

  fun deleteGuest(reservationId: String, guestId: String) {
    if (guestId.isBlank()) return
    if (!writeInFlight.begin("reservation-invite")) return
    _state.update {
      it.copy(
        inviteWriting = true,
        actionError = null,
        actionMessage = null,
      )
    }
    launchSession {
      try {
        when (val result = reservations.deleteGuest(guestId)) {
          is ApiResult.Ok -> {
            _state.update { current ->
              current.copy(
                actionMessage = GUEST_DELETED_NOTICE,
                inviteWriting = false,
                // Drop the shared link if it belongs to the deleted guest.
                guestLink = current.guestLink.takeUnless { it?.guestId == guestId },
              )
            }
            reloadInvites(reservationId, clearGuestLink = false)
          }
          else -> _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), inviteWriting = false) }
        }
      } finally {
        _state.update { it.copy(inviteWriting = false) }
        writeInFlight.end("reservation-invite")
      }
    }
  }

  fun guestInvite(guestId: String) {
    // The guest is looked up from the state at call time; if it is not found, GuestLink gets an
    // empty name.
    val guest = _state.value.guests.firstOrNull { it.guest.id == guestId }?.guest
    if (guestId.isBlank()) return
    if (!writeInFlight.begin("reservation-invite")) return
    _state.update { it.copy(inviteWriting = true, actionError = null, actionMessage = null) }
    launchSession {
      try {
        when (val result = reservations.guestInvite(guestId)) {
          is ApiResult.Ok ->
            _state.update {
              it.copy(
                inviteWriting = false,
                guestLink = GuestLink(
                  guestId = guestId,
                  guestName = guest?.name.orEmpty(),
                  guestToken = result.value.guestToken,
                  link = result.value.link,
                ),
              )
            }
          else -> _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), inviteWriting = false) }
        }
      } finally {
        _state.update { it.copy(inviteWriting = false) }
        writeInFlight.end("reservation-invite")
      }
    }
  }

  /**
   * Clears the link after the UI has used it, so the link is not shown again.
   */
  fun consumeGuestLink() {
    _state.update { it.copy(guestLink = null) }
  }

  override fun onCleared() {
    sessionJob.cancel()
    depositPollJob?.cancel()
    super.onCleared()
  }
  /**
   * Any status other than "confirmed" or "pending" falls back to UPDATED_NOTICE.
   */
  private fun confirmNotice(reservation: ReservationDto): String =
    when (reservation.status) {
      "confirmed" -> CONFIRMED_NOTICE
      "pending" -> PENDING_DEPOSIT_NOTICE
      else -> UPDATED_NOTICE
    }

  /**
   * associate keeps the last entry, so if a tableId appears twice its later tableNumber wins.
   */
  private fun tableNumberMap(availability: AvailabilityDto): Map<String, String> =
    availability.tables.associate { it.tableId to it.tableNumber }

  /**
   * Returns null for Ok and the mapped page message for every other result.
   */
  private fun ApiResult<*>.pageErrorOrNull(): String? =
    when (this) {
      is ApiResult.Ok -> null
      else -> ErrorMapper.pageMessage(this)
    }

  /**
   * The default map is read from the state when the call is made, so later updates to the state
   * are not reflected in it.
   */
  fun tableLabel(reservation: ReservationDto, numbers: Map<String, String> = _state.value.tableNumbers): String =
    ReservationStatus.tableLabel(reservation, numbers)

  companion object
}
