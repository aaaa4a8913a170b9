/*
 * Adds a guest to a reservation from form text and records the outcome in the view model's state.
 * On success, or on an API error with code 40900, the invite list is reloaded. The finally block
 * then clears busy and ends the "reservation-invite" write marker on every exit, including a
 * thrown exception.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CreateReservationGuestRequest
import kotlinx.coroutines.flow.update

internal suspend fun ReservationViewModel.addGuest(
    nameText: String,
    phoneText: String,
    tableId: String?,
    seatText: String,
    noteText: String,
    reservationId: String,
) {
    try {
        val body = CreateReservationGuestRequest(
            name = nameText,
            phone = phoneText,
            tableId = tableId?.trim()?.takeIf { it.isNotEmpty() },
            seatLabel = seatText,
            note = noteText,
        )
        when (val r = reservations.createGuest(reservationId, body)) {
            is ApiResult.Ok -> {
                _state.update { it.copy(notice = "已添加好友", busy = false) }
                reloadInvites(reservationId, false)
            }

            else -> {
                _state.update { it.copy(actionError = ErrorMapper.pageMessage(r), busy = false) }
                if (r is ApiResult.ApiError && r.code == ApiCode.CONFLICT) {
                    reloadInvites(reservationId, false)
                }
            }
        }
    } finally {
        _state.update { it.copy(busy = false) }
        writeInFlight.end("reservation-invite")
    }
}
