/*
 * Splits one reload into three parallel calls inside a child scope and returns their results as a
 * triple for reloadTask to merge.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.ReservationListDto
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Runs the three reload requests concurrently and waits for all of them. */
internal suspend fun ReservationViewModel.reloadBody(
    snapshot: ReservationUiState,
    listDate: String?,
    listSession: String?,
): Triple<ApiResult<AvailabilityDto>, ApiResult<ReservationListDto>, ApiResult<ReservationListDto>> =
    coroutineScope {
        val av = loadAvailability(this, snapshot)
        val ls = loadList(this, listDate, listSession, snapshot)
        val rq = async { fetchRequested() }
        // Awaiting inside coroutineScope means an exception thrown by one call cancels the other
        // two and is rethrown to the caller.
        Triple(av.await(), ls.await(), rq.await())
    }
