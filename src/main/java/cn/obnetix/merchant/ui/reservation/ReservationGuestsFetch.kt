/*
 * Returns the guest list of one reservation as an ApiResult from the reservations source.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.ReservationGuestListDto

internal suspend fun ReservationViewModel.fetchGuests(
    reservationId: String,
): ApiResult<ReservationGuestListDto> = reservations.guests(reservationId)
