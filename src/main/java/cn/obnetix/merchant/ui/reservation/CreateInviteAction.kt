/*
 * Launches a coroutine that sends an invite request for one reservation and reports the result in
 * state. On success the message depends on whether the returned qrError is blank, and that
 * reservation's invites are reloaded. On failure a page error from ErrorMapper is shown. The
 * finally block clears busy and ends the "reservation-invite" entry on every exit path.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CreateReservationInviteRequest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun ReservationViewModel.createInviteAction(
    reservationId: String,
    titleText: String,
    hostText: String,
    messageText: String,
    showDishes: Boolean,
    showSeat: Boolean,
    expiresInDays: Int,
) = viewModelScope.launch {
    try {
        // The texts and expiresInDays are passed through as given, without the trimming done for
        // reservations.
        val body = CreateReservationInviteRequest(
            titleText,
            hostText,
            messageText,
            showDishes,
            showSeat,
            expiresInDays,
        )
        val result = reservations.createInvite(reservationId, body)
        if (result is ApiResult.Ok) {
            _state.update {
                it.copy(
                    // The invite exists even when its QR code could not be generated.
                    notice = if (!result.value.qrError.isBlank()) {
                        "邀请函已生成；小程序码暂不可用，可在列表里重试"
                    } else {
                        "邀请函已生成"
                    },
                    busy = false,
                )
            }
            // The reload happens only on success, after the message is set.
            reloadInvites(reservationId, false)
        } else {
            _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), busy = false) }
        }
    } finally {
        _state.update { it.copy(busy = false) }
        writeInFlight.end("reservation-invite")
    }
}
