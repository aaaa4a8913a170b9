/*
 * Returns the invite list of one reservation as an ApiResult from the reservations source.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.ReservationInviteListDto

internal suspend fun ReservationViewModel.fetchInvites(
    reservationId: String,
): ApiResult<ReservationInviteListDto> = reservations.invites(reservationId)
