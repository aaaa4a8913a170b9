/*
 * Confirms a reservation from a ConfirmPlan and, on success, stores the returned record with a
 * notice from confirmNotice, opens its detail and calls reload(false). A failure only sets an
 * error message. The finally block clears busy and ends the "reservation-write" marker.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.ConfirmReservationRequest
import kotlinx.coroutines.flow.update

internal suspend fun ReservationViewModel.confirm(
    plan: ConfirmPlan,
    id: String,
) {
    try {
        val body = ConfirmReservationRequest(
            plan.reserveDate,
            plan.mealSession,
            plan.headcount,
            plan.tableIds.toList(),
            plan.depositCents,
        )
        when (val r = reservations.confirm(id, body)) {
            is ApiResult.Ok -> {
                val dto = r.value
                _state.update { it.copy(busy = false, notice = confirmNotice(dto)) }
                openDetail(id)
                reload(false)
            }

            else -> {
                // Unlike the guest actions, nothing is reloaded on failure, whatever the error
                // code.
                _state.update { it.copy(busy = false, actionError = ErrorMapper.pageMessage(r)) }
            }
        }
    } finally {
        _state.update { it.copy(busy = false) }
        writeInFlight.end("reservation-write")
    }
}
