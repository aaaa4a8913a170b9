/*
 * Launches a coroutine that turns a UI state snapshot and a deposit in cents into a
 * create-reservation request, sends it, and writes the outcome back into the view model's state.
 * On success it resets the draft to the same date and session, clears the status filter,
 * selects the new reservation and reloads. On failure it shows a page error. The
 * finally block clears busy and ends the "reservation-write" writeInFlight entry on every
 * exit, including exceptions and cancellation.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CreateReservationRequest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal fun ReservationViewModel.createReservationAction(
    snapshot: ReservationUiState,
    depositCents: Long,
) = viewModelScope.launch {
    try {
        // Keep only the selected tables that the availability snapshot still offers; fall back to the draft selection.
        val tableIds = snapshot.createAvailability?.tables
            ?.map { it.tableId }
            ?.filter { snapshot.draft.tableIds.contains(it) }
            .orEmpty()
            .ifEmpty { snapshot.draft.tableIds.toList() }
        // Arguments are positional, so their order must match the request constructor. Only the
        // text fields are trimmed.
        val body = CreateReservationRequest(
            snapshot.draft.date.trim(),
            snapshot.draft.session,
            snapshot.draft.headcount,
            snapshot.draft.contactName.trim(),
            snapshot.draft.contactPhone.trim(),
            snapshot.draft.arrivalTime.trim(),
            snapshot.draft.tablePreference.trim(),
            snapshot.draft.note.trim(),
            tableIds,
            snapshot.draft.dishes,
            depositCents,
            snapshot.draft.memberId,
        )
        val result = reservations.create(body)
        if (result is ApiResult.Ok) {
            // The trimmed date, session and cleared filter are stored before reload(false) runs.
            _state.update {
                val id = result.value.id
                it.copy(
                    date = snapshot.draft.date.trim(),
                    session = snapshot.draft.session,
                    statusFilter = "",
                    actionError = null,
                    notice = "预订已创建",
                    busy = false,
                    draft = ReservationDraft(snapshot.draft.date.trim(), snapshot.draft.session),
                    createdReservationId = id,
                )
            }
            reload(false)
        } else {
            _state.update { it.copy(actionError = ErrorMapper.pageMessage(result), busy = false) }
        }
    } finally {
        _state.update { it.copy(busy = false) }
        writeInFlight.end("reservation-write")
    }
}
