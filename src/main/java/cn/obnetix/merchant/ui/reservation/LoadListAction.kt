/*
 * Starts an async fetch of at most 100 reservations in the caller's scope and returns the Deferred
 * unawaited. The date and session come from the parameters, while the status filter comes from the
 * snapshot.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.ReservationListDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

internal fun ReservationViewModel.loadList(
    scope: CoroutineScope,
    listDate: String?,
    listSession: String?,
    snapshot: ReservationUiState,
): Deferred<ApiResult<ReservationListDto>> = scope.async {
    // A blank status filter means no filter.
    reservations.list(listDate, listSession, snapshot.statusFilter.ifBlank { null }, pageSize = 100)
}
