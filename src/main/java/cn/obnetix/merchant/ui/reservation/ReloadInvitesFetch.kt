/*
 * Starts the invite and guest loads for one reservation as two concurrent children of the caller's
 * scope and returns both results as a pair, invites first.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.ReservationGuestListDto
import cn.obnetix.merchant.data.ReservationInviteListDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ReloadInvitesFetch(
    private val viewModel: ReservationViewModel,
    private val reservationId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<ApiResult<ReservationInviteListDto>, ApiResult<ReservationGuestListDto>> {
        val inv = scope.async { viewModel.fetchInvites(reservationId) }
        val gst = scope.async { viewModel.fetchGuests(reservationId) }
        // Both requests are started before either await, so they overlap.
        return inv.await() to gst.await()
    }
}
