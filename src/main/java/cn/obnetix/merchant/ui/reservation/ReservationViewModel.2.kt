/*
 * Holds the reservation screen's state in one MutableStateFlow, and every handler changes it
 * through update with copy. Confirm-step availability loads are tagged with a counter so that only
 * the newest result is written. Creating a reservation seeds a draft from the selected date and
 * session, then loads availability for that slot and, if the cached menu is empty, the menu.
 * Changing the draft date or session drops the chosen tables, because they were picked against the
 * old slot's availability. Table toggles check the live create availability before adding a table.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.ReservationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ReservationViewModel(
    private val reservations: ReservationRepository,
) : ViewModel() {

    /**
     * This is the single source of screen state. Each update applies its copy to the latest value,
     * so the draft and error fields change together.
     */
    private val _state = MutableStateFlow(ReservationUiState())

    /** Kills superseded confirm-step availability loads. */
    private var confirmToken = 0

    /**
     * Loads availability for the confirm step into [ReservationUiState.availability]. The
     * dedicated [confirmToken] ensures only the latest confirm call can write — a superseded
     * (stale) load can't overwrite the freshest one.
     */
    fun loadConfirmAvailability(date: String, session: String) {
        // The pre-increment gives each call a fresh token. If calls A and B get tokens 1 and 2,
        // and A finishes last, confirmToken is already 2 and A's result is dropped.
        val token = ++confirmToken
        // Only the newest call resets this flag. A superseded call returns early and leaves the
        // flag alone.
        _state.update { it.copy(availabilityLoading = true) }
        launchSession {
            val result = reservations.availability(date, session)
            if (token != confirmToken) return@launchSession   // a newer confirm load superseded this one
            when (result) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        availabilityLoading = false,
                        availability = result.value,
                    )
                }
                else -> _state.update {
                    // On failure the previous availability value is kept; only the error message
                    // is set.
                    it.copy(
                        availabilityLoading = false,
                        loadError = ErrorMapper.pageMessage(result),
                    )
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Create / edit draft
    // ---------------------------------------------------------------------

    /**
     * Opens a new draft seeded from the currently-selected date/session and loads availability
     * for that slot.
     */
    fun startCreate() {
        // Member lookup, messages and errors are reset here so that leftovers from an earlier
        // draft never show on the new one.
        _state.update {
            it.copy(
                loadError = null,
                actionMessage = null,
                draft = ReservationDraft(date = it.date, session = it.session),
                memberQuery = "",
                memberMatches = emptyList(),
                memberLookupError = null,
                draftErrors = emptyMap(),
                submitError = null,
            )
        }
        loadCreateAvailability()
        // Only load the menu if it isn't cached yet.
        if (_state.value.menuItems.isEmpty()) loadMenu()
    }

    /** Changes the draft date. No-op if unchanged; clears the tables and their errors and reloads. */
    fun onDraftDate(date: String) {
        // The early return keeps the chosen tables and avoids a reload when the same date is
        // reported again.
        if (date == _state.value.draft.date) return
        _state.update {
            it.copy(
                draft = it.draft.copy(date = date, tableIds = emptySet()),
                createAvailability = null,
                draftErrors = it.draftErrors - ReservationField.Date - ReservationField.Tables,
            )
        }
        loadCreateAvailability()
    }

    /** Changes the draft session. No-op if unchanged; clears the tables and their errors and reloads. */
    fun onDraftSession(session: String) {
        // This works the same way as the date handler: an unchanged session returns before tables
        // are cleared or availability reloads.
        if (session == _state.value.draft.session) return
        _state.update {
            it.copy(
                draft = it.draft.copy(session = session, tableIds = emptySet()),
                createAvailability = null,
                draftErrors = it.draftErrors - ReservationField.Session - ReservationField.Tables,
            )
        }
        loadCreateAvailability()
    }

    fun onContactName(value: String) = updateDraft(ReservationField.ContactName) { it.copy(contactName = value) }

    fun onArrivalTime(value: String) = updateDraft(ReservationField.ArrivalTime) {
        // This only filters the characters and does not check that the time is valid. For example,
        // "19:30pm" becomes "19:30", and "1a9:3b0" also becomes "19:30".
        it.copy(arrivalTime = value.filter { c -> c.isDigit() || c == ':' }.take(5))
    }
    fun onContactPhone(value: String) = updateDraft(ReservationField.ContactPhone) { it.copy(contactPhone = value) }
    fun onHeadcount(value: Int) {
        // Out-of-range counts are clamped rather than rejected: 0 becomes 1, and 1200 becomes 999.
        val clamped = value.coerceIn(1, 999)
        _state.update {
            it.copy(draft = it.draft.copy(headcount = clamped), draftErrors = it.draftErrors - ReservationField.Headcount)
        }
    }
    /**
     * Note and table preference have no ReservationField, so no draft error is cleared here.
     */
    fun onNote(value: String) = _state.update { it.copy(draft = it.draft.copy(note = value)) }
    fun onTablePreference(value: String) = _state.update {
        it.copy(draft = it.draft.copy(tablePreference = value))
    }

    /** Raw deposit text, stored verbatim so a mid-edit state is held as typed. */
    fun onDepositText(value: String) = updateDraft(ReservationField.Deposit) { it.copy(depositText = value) }

    /** Clears a set deposit: stored as "0". */
    fun clearDeposit() = _state.update {
        it.copy(
            draft = it.draft.copy(depositText = "0"),
            draftErrors = it.draftErrors - ReservationField.Deposit,
        )
    }

    /**
     * Toggle a table against the live create availability: only selectable tables can be
     * SELECTED. Deselecting is always allowed.
     * Returns true if the toggle was applied, false if it was refused (absent or not selectable).
     */
    fun toggleTable(tableId: String): Boolean {
        val s = _state.value
        val selected = s.draft.tableIds
        val isSelected = tableId in selected
        // This is null when availability is not loaded, for example right after a date change sets
        // createAvailability to null, or when the table is missing from the list.
        val live = s.createAvailability?.tables?.find { it.tableId == tableId }
        // Adding requires the table be present AND selectable; an absent live row is refused.
        if (!isSelected && (live == null || !ReservationStatus.isSelectableTable(live.status))) return false
        // Set arithmetic keeps the selection free of duplicates. Removal needs no availability
        // check, so a table that has since become unavailable can still be deselected.
        val next = if (isSelected) selected - tableId else selected + tableId
        _state.update {
            it.copy(
                draft = it.draft.copy(tableIds = next),
                draftErrors = it.draftErrors - ReservationField.Tables,
            )
        }
        return true
    }

    /** Member lookup query: digits only, at most 4; clears the previous lookup error. */
    fun onMemberQuery(value: String) = _state.update {
        it.copy(
            memberQuery = value.filter { c -> c.isDigit() }.take(4),
            memberLookupError = null,
        )
    }

}
