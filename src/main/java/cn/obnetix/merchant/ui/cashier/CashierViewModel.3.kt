/*
 * Holds the cashier screen's tables, table groups, selected-table order state and transfer sheet
 * in one StateFlow, and changes it only through atomic update calls. Background work runs in
 * viewModelScope and captures sessionEpoch, and for group fetches also dataRevision, before
 * suspending; a result is dropped if either value changed meanwhile. InFlight keys such as
 * "table-groups" and "table-transfer-dishes" stop duplicate concurrent fetches, and each launch
 * releases its key in a finally block through endInFlightIfCurrent with the captured epoch.
 * Closing a group updates local state first, then calls refreshGroups to reconcile with the
 * server.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TableRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * groupRepository is optional; when it is null, refreshGroups and primaryTableIdFor return early
 * without any network call.
 */
class CashierViewModel(
    private val repository: TableRepository,
    private val groupRepository: TableGroupRepository? = null,
) : ViewModel() {
    /**
     * Mutable backing flow; the UI sees it only through the read-only state property.
     */
    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state

    /**
     * Keyed by string; when begin returns false the caller returns without launching, so one fetch
     * per key runs at a time.
     */
    private val inFlight = InFlight()

    /**
     * Incremented on every switch to a different table in onSelect, so each selection gets a value
     * that no earlier selection used.
     */
    private var orderLoadToken = 0

    /**
     * Async work compares its captured epoch to the current one to detect that the session
     * changed under it and drop stale results.
     */
    private var sessionEpoch = 0

    /**
     * Snapshotted before a fetch; the fetch skips its own write if it changed in between, so it
     * can never clobber fresher locally-applied state.
     */
    private var dataRevision = 0

    /**
     * Set when the canonical `tables` fetch is already in flight while a refresh is requested,
     * so the next settled fetch re-fetches once to converge on the latest server state.
     */
    private var pendingTablesRefresh = false

    /** Re-fetches the table-group snapshots when the group feature is enabled. */
    private fun refreshGroups() {
        if (!_state.value.groupFeatureEnabled) return
        val repo = groupRepository ?: return
        // The in-flight key is taken only after both early returns, so a disabled feature or
        // missing repository never leaves the key held.
        if (!inFlight.begin("table-groups")) return
        // Captured before launch so the checks after the suspending getGroups call can tell
        // whether the session or the local data changed while it ran.
        val epoch = sessionEpoch
        val revision = dataRevision
        viewModelScope.launch {
            val result = try {
                repo.getGroups()
            } finally {
                // Runs even when getGroups throws or the coroutine is cancelled, and before the
                // staleness checks, so a stale or failed fetch still frees the key.
                endInFlightIfCurrent(epoch, "table-groups")
            }
            // Best-effort: the visible group chrome already exists, so a failure is not surfaced.
            if (result !is ApiResult.Ok) return@launch
            if (epoch != sessionEpoch) return@launch
            if (revision != dataRevision) return@launch
            // Only groups with status "open" are kept, so groups closed on the server leave the
            // list.
            _state.update { current ->
                current.copy(tableGroups = result.value.filter { it.status == "open" })
            }
        }
    }

    /**
     * A group that is not open is removed by id. An open group replaces the entry with the same id
     * in place, keeping list order, or is appended. For example, with [A, B], an open B' gives [A,
     * B'], and a closed C leaves [A, B].
     */
    private fun upsertGroup(groups: List<TableGroupDto>, group: TableGroupDto): List<TableGroupDto> =
        if (group.status != "open") groups.filterNot { it.id == group.id }
        else {
            val index = groups.indexOfFirst { it.id == group.id }
            if (index < 0) groups + group else groups.toMutableList().also { it[index] = group }
        }

    /**
     * The request is passed as a suspend lambda so that different close calls share one flow of
     * state updates; notice is shown only on success.
     */
    private fun closeGroup(
        groupId: String,
        request: suspend () -> ApiResult<Unit>,
        notice: String,
    ) {
        val epoch = sessionEpoch
        // Clears any old error and sets isClosingGroup before the request starts, so the UI
        // reflects the pending close at once.
        _state.update {
            it.copy(
                error = null,
                isClosingGroup = true,
            )
        }
        viewModelScope.launch {
            when (val result = request()) {
                is ApiResult.Ok -> {
                    if (epoch != sessionEpoch) return@launch
                    // Removes the group and resets each member table locally, without waiting for
                    // a server refresh.
                    _state.update { current ->
                        current.copy(
                            tableGroups = current.tableGroups.filterNot { it.id == groupId },
                            tables = current.tables.map { table ->
                                if (table.groupId == groupId) table.releasedFromGroup() else table
                            },
                            isClosingGroup = false,
                            groupCloseNotice = notice,
                        )
                    }
                    // Reconciles with the server; this is skipped if a group fetch is already
                    // running or the feature is off.
                    refreshGroups()
                }
                is ApiResult.Err,
                is ApiResult.Terminal,
                is ApiResult.WarningQueued,
                -> {
                    if (epoch != sessionEpoch) return@launch
                    _state.update {
                        it.copy(
                            isClosingGroup = false,
                            error = ErrorMapper.messageOf(result),
                        )
                    }
                }
            }
        }
    }

    fun dismissGroupCloseNotice() {
        _state.update { it.copy(groupCloseNotice = null) }
    }

    /**
     * If the canonical table fetch is already in flight, let it land first and then converge once.
     */
    internal fun refreshAfterGroupWrite() {
        // The flag is set only while the "tables" fetch is busy; refresh is called either way.
        if (inFlight.isInFlight("tables")) pendingTablesRefresh = true
        refresh()
    }

    /**
     * Only the listed fields are overridden, so id, number, capacity and groupId stay as they
     * were.
     */
    private fun TableUi.releasedFromGroup(): TableUi = copy(
        status = TableStatus.Idle,
        accentColor = null,
        occupiedMinutes = 0L,
        guestCount = 0,
        sizeIcon = null,
        pendingTable = 0,
        tempName = null,
        tableTypePrint = "free",
    )

    /**
     * Resolves the primary table of the open group that [tableId] belongs to, or null. A group
     * found to be no longer open is dropped from the state.
     */
    suspend fun primaryTableIdFor(tableId: String): String? {
        if (!_state.value.groupFeatureEnabled) return null
        val epoch = sessionEpoch
        val current = _state.value
        val table = current.tables.firstOrNull { it.id == tableId } ?: return null
        val gid = table.groupId ?: return null
        // A cached group answers without a network call; a cached group that is no longer open is
        // removed and yields null.
        current.groupForTable(tableId)?.let { cached ->
            if (cached.status != "open") {
                _state.update { state -> state.copy(tableGroups = state.tableGroups.filterNot { it.id == cached.id }) }
                return null
            }
            // A blank primaryTableId becomes null, so callers never receive an empty id.
            return cached.primaryTableId.ifBlank { null }
        }
        val repo = groupRepository ?: return null
        // The repository is asked only when the group is not cached; the epoch is checked after
        // this suspending call.
        return when (val result = repo.get(gid)) {
            is ApiResult.Ok -> {
                if (epoch != sessionEpoch) return null
                if (result.value.status != "open") {
                    _state.update { state ->
                        state.copy(tableGroups = state.tableGroups.filterNot { it.id == result.value.id })
                    }
                    return null
                }
                val group = result.value
                // The fetched open group is cached with upsertGroup, so a later lookup for the
                // same table takes the cached path.
                _state.update {
                    it.copy(
                    tableGroups = upsertGroup(it.tableGroups, group),
                    error = null,
                    )
                }
                group.primaryTableId.ifBlank { null }
            }
            is ApiResult.Err, is ApiResult.Terminal, is ApiResult.WarningQueued -> {
                // The error is shown only if the session is unchanged; null is returned in both
                // cases.
                if (epoch == sessionEpoch) {
                    _state.update {
                        it.copy(
                        error = ErrorMapper.messageOf(result),
                        )
                    }
                }
                null
            }
        }
    }

    fun onSelect(tableId: String) {
        val current = _state.value
        // An unknown table id is ignored.
        val table = current.tables.firstOrNull { it.id == tableId } ?: return
        // Re-tapping the already-active table is a no-op: do not clear/refetch/rebuild.
        if (current.selectedTableId == tableId) return
        val previousSelection = current.selectedTableId
        // Guest count example: a table with guestCount null or 0 and capacity 4 is seated with 4,
        // while guestCount 3 gives 3.
        orderLoadToken++
        _state.update {
            // Only the switch case drops order state belonging to the previously selected
            // table; first-select has nothing stale to clear.
            val base = if (previousSelection != null) it.withOrderStateCleared() else it
            // Seat the table's guest count, falling back to its capacity.
            base.copy(
                selectedTableId = tableId,
                orderLoading = false,
                orderError = null,
                guestCount = table.guestCount?.takeIf { count -> count > 0 } ?: table.capacity,
                pendingEditRestricted = false,
                orderHeader = null,
                lastReceiptOrderId = null,
                checkoutInProgress = false,
                transferNotice = null,
            )
        }
        // The order is loaded only when the table has a current order; otherwise the cleared order
        // state stays empty.
        table.currentOrderId?.let { loadOrder(it) }
    }

    /**
     * Resets every order-related field, including paymentComments to an empty string, so nothing
     * from the previous table carries over.
     */
    private fun CashierUiState.withOrderStateCleared(): CashierUiState = copy(
        currentOrderId = null,
        orderLoading = false,
        orderError = null,
        orderItems = emptyList(),
        currentCalcResult = null,
        pendingEditRestricted = false,
        orderHeader = null,
        lastReceiptOrderId = null,
        checkoutInProgress = false,
        paymentComments = "",
    )

    // Opens the transfer sheet for the given table and fetches its dishes into the sheet.
    fun openTransferSheet(tableId: String) {
        // A sheet is already open; a second request is ignored so it can never overwrite the
        // first sheet's contents.
        if (_state.value.transferSheet != null) return
        // An unknown table returns before the in-flight key is taken, so no key is left held.
        val table = _state.value.tables.firstOrNull { it.id == tableId } ?: return
        if (!inFlight.begin("table-transfer-dishes")) return
        val epoch = sessionEpoch
        // The sheet opens at once with isLoading true. hasOrder is true when the table has an
        // order id or is not Idle, and canSplit is false for temporary tables.
        _state.update {
            it.copy(
                transferSheet = TransferSheetUi(
                    sourceTableId = table.id,
                    sourceTableNumber = table.number,
                    hasOrder = table.currentOrderId != null || table.status != TableStatus.Idle,
                    canApplyTemp = table.canAddTemp,
                    isLocked = table.isLocked,
                    canSplit = !table.isTemporary,
                    isLoading = true,
                ),
                transferNotice = null,
            )
        }
        viewModelScope.launch {
            try {
                fetchTransferDishes(table.id, epoch)
            } finally {
                // The finally block releases the key even if the dish fetch fails or is cancelled,
                // so a later openTransferSheet call can start a new fetch.
                endInFlightIfCurrent(epoch, "table-transfer-dishes")
            }
        }
    }

}
