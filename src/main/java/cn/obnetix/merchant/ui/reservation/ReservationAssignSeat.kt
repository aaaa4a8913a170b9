/*
 * Sets or clears a guest's table and seat, then reports the result and refreshes invites the same
 * way adding a guest does. A null tableId builds a clearing request, and any other value sends
 * that table id with the typed seat label. The finally block always clears busy and ends the
 * "reservation-invite" marker, so it runs even if the update call throws.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.UpdateReservationGuestRequest
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun ReservationViewModel.assignSeat(
    tableId: String?,
    seatText: String,
    guestId: String,
    reservationId: String,
) {
    try {
        // Clearing the table also sends an empty seat label and ignores seatText.
        val body = if (tableId == null) {
            // JsonNull sends an explicit null instead of omitting the field
            UpdateReservationGuestRequest(
                tableId = JsonNull,
                seatLabel = "",
            )
        } else {
            UpdateReservationGuestRequest(
                tableId = JsonPrimitive(tableId),
                seatLabel = seatText,
            )
        }
        when (val r = reservations.updateGuest(guestId, body)) {
            is ApiResult.Ok -> {
                _state.update { it.copy(notice = "座位已更新", busy = false) }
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
