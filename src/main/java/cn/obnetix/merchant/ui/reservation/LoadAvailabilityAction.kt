/*
 * Starts an async fetch of table availability for the snapshot's date and session in the caller's
 * scope. It returns the Deferred without awaiting it, so the caller decides when to await.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.AvailabilityDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun ReservationViewModel.loadAvailability(
    scope: CoroutineScope,
    snapshot: ReservationUiState,
): Deferred<ApiResult<AvailabilityDto>> = scope.async {
    reservations.availability(snapshot.date, snapshot.session)
}
