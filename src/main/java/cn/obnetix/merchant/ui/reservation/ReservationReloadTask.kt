/*
 * Applies one reload's results to the shared UI state. A token checked against loadToken lets only
 * the newest reload write. After reloadBody returns, one of three state updates is chosen by which
 * of availability and the list page succeeded. The requested count is applied only when its call
 * succeeds and never decides the branch.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import kotlinx.coroutines.flow.update

/** Loads availability, the list page and the requested count; results of a stale token are discarded.
 *
 * The loading flags are cleared on every exit while the token is current, and when guardRefresh
 * is set the refresh latch is released on every exit as well. */
internal suspend fun ReservationViewModel.reloadTask(
    token: Int,
    guardRefresh: Boolean,
    snapshot: ReservationUiState,
    listDate: String?,
    listSession: String?,
) {
    try {
        val (av, ls, rq) = reloadBody(snapshot, listDate, listSession)
        if (token != loadToken) return // stale reload; finally ends the guard latch
        when {
            // Full success: if rq failed, the previous count is kept, so a requestedCount of 3
            // stays 3.
            av is ApiResult.Ok && ls is ApiResult.Ok -> {
                _state.update { s ->
                    val mapped = tableNumberMap(av.value)
                    // Without an open detail the map is replaced outright. With one, new entries
                    // override matching keys and older keys are kept.
                    val tableNumbers = if (s.detail == null) mapped else {
                        s.tableNumbers + mapped
                    }
                    s.copy(
                        availability = av.value,
                        reservations = ls.value.list,
                        total = ls.value.total,
                        requestedCount = (rq as? ApiResult.Ok)?.value?.total?.toInt()
                            ?: s.requestedCount,
                        loading = false,
                        refreshing = false,
                        loaded = true,
                        error = null,
                        tableNumbers = tableNumbers,
                    )
                }
            }
            // Only the list failed: the old list items and total stay, and the error comes from
            // the list result.
            av is ApiResult.Ok -> _state.update {
                it.copy(
                    availability = av.value,
                    loading = false,
                    refreshing = false,
                    loaded = true,
                    error = ErrorMapper.pageMessage(ls),
                )
            }
            else -> _state.update {
                // Availability failed: its error wins over the list's, and all earlier data is
                // left untouched.
                it.copy(
                    loading = false,
                    refreshing = false,
                    loaded = true,
                    error = ErrorMapper.pageMessage(if (av !is ApiResult.Ok) av else ls),
                )
            }
        }
    } finally {
        // also runs on cancellation, so loading never stays stuck
        if (token == loadToken) _state.update { it.copy(loading = false, refreshing = false) }
        if (guardRefresh) refreshInFlight.end("reservation-list-refresh")
    }
}
