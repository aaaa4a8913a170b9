/*
 * Sends a reservation's new date, meal session and table set to the reservations API. On success
 * it stores the returned detail and notice, then reopens the detail and reloads. On any other
 * result it sets a page error. Whatever happens, the finally block clears busy and ends the
 * "reservation-write" entry of writeInFlight, even if the call throws.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.UpdateReservationRequest
import kotlinx.coroutines.flow.update

internal class UpdateTablesCoroutine(
    private val reserveDate: String,
    private val mealSession: String,
    private val tableIds: Set<String>,
    private val viewModel: ReservationViewModel,
    private val id: String,
) {
    suspend operator fun invoke() {
        try {
            val r = viewModel.reservations.update(
                id,
                UpdateReservationRequest(
                    reserveDate = reserveDate,
                    mealSession = mealSession,
                    tableIds = tableIds.toList(),
                ),
            )
            when (r) {
                is ApiResult.Ok -> {
                    viewModel._state.update {
                        it.copy(
                            notice = "桌台已更新",
                            busy = false,
                            detail = r.value,
                        )
                    }
                    // These run after the state update, so the new detail is already in state.
                    viewModel.openDetail(id)
                    viewModel.reload(false)
                }
                else -> viewModel._state.update { it.copy(busy = false, actionError = ErrorMapper.pageMessage(r)) }
            }
        } finally {
            viewModel._state.update { it.copy(busy = false) }
            viewModel.writeInFlight.end("reservation-write")
        }
    }
}
