/*
 * Keeps the cashier screen's table state in one StateFlow, loads tables from the repository and
 * starts a group refresh with each load. A background loop recomputes durations once per tick. Two
 * counters drop stale results: sessionEpoch is bumped by reset, and results from an older session
 * are thrown away; dataRevision is bumped by local changes such as checkout, and a load that began
 * before such a change is discarded and run again. The InFlight keys stop a second load of the
 * same kind while one is running.
 *
 * The class also holds the table filters and table groups, the transfer sheet, the menu and deal
 * pickers, the cart with order submission, and the selected table's order detail; each of those
 * sections starts with a note on how it works.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.CustomMealDealDto
import cn.obnetix.merchant.data.CustomMealDealGroupItemDto
import cn.obnetix.merchant.data.MealDealDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.MoveDishItemBody
import cn.obnetix.merchant.data.OrderDto
import cn.obnetix.merchant.data.OrderItemDto
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.TableDishDto
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
import cn.obnetix.merchant.data.TransferResultDto
import cn.obnetix.merchant.data.movableSheetDishes
import cn.obnetix.merchant.ui.tables.canCreateGroup
import cn.obnetix.merchant.ui.tables.isAddableToGroup
import cn.obnetix.merchant.ui.tables.selectableForGroup
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CashierViewModel(
    private val repository: TableRepository,
    internal val menuRepository: MenuRepository,
    internal val orderRepository: OrderRepository,
    private val transferRepository: TableTransferRepository,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val groupRepository: TableGroupRepository? = null,
) : ViewModel() {
    private var customDealSequence: Int = 0
    // Bumped by local changes; refresh compares it with the value captured at start, so a server
    // list that may predate the change is never applied.
    internal var dataRevision: Int = 0
    private var dealPickerToken: Int = 0
    // Every new load, and every clear in refreshOrderFor, bumps this counter, so a coroutine
    // holding an older token drops its response.
    private var orderLoadToken: Int = 0
    internal var pendingGroupsRefresh: Boolean = false
    // Set when a tables load was discarded for a revision change; the load's finally block clears
    // it and reloads once.
    internal var pendingTablesRefresh: Boolean = false
    // Captured by each load; results whose epoch no longer matches are dropped and do not end an
    // InFlight key.
    internal var sessionEpoch: Int = 0

    internal val _state = MutableStateFlow(CashierUiState())
    /** 收银 UI 的唯一状态源。 */
    val state: StateFlow<CashierUiState> = _state.asStateFlow()

    /**
     * Keyed by string; when begin returns false the caller returns without launching, so one fetch
     * per key runs at a time.
     */
    internal val inFlight = InFlight()
    /** Flavor groups per menu item id, as last loaded from the backend (only groups with options); 菜单加载时清空。 */
    private val flavorCache = mutableMapOf<String, List<FlavorGroupUi>>()
    /**
     * Maps a menu item id to its resolved display name, so the menu list and the repository are
     * consulted at most once per id.
     */
    private val itemNameCache = mutableMapOf<String, String>()

    /** 最近一次加载的桌台原始列表。 */
    private var lastDtos: List<TableDto> = emptyList()

    init {
        refresh()
        // 每隔 DURATION_TICK_MILLIS 重算一次时长。
        viewModelScope.launch {
            // The loop stops when viewModelScope is cancelled, because delay throws and isActive
            // turns false.
            while (isActive) {
                delay(DURATION_TICK_MILLIS)
                recomputeDurations()
            }
        }
    }

    /** 清空所有缓存与加载标记，sessionEpoch 递增令在飞请求作废，state 回初态。 */
    fun reset() {
        // Bumped before inFlight is cleared, so the finally blocks of older loads skip
        // endInFlightIfCurrent and cannot end a key that a load in the new session has begun.
        sessionEpoch++
        inFlight.clear()
        flavorCache.clear()
        itemNameCache.clear()
        dealPickerToken++
        customDealSequence = 0
        orderLoadToken++ // 令在飞的订单加载落地作废
        lastDtos = emptyList()
        dataRevision = 0
        pendingTablesRefresh = false
        pendingGroupsRefresh = false
        // loading is false because reset starts no load.
        _state.value = CashierUiState(loading = false)
    }

    fun onCheckoutPaid() {
        // Bumped before the update, so a tables load already running sees a changed revision, sets
        // pendingTablesRefresh and reloads when it finishes.
        dataRevision++
        orderLoadToken++ // 令在飞的订单加载落地作废
        // 结账后清空订单态；若所选桌属于联台组，则移除该组并释放组内桌台。
        _state.update { current ->
            val cleared = withOrderStateCleared(current)
            val tableId = current.selectedTableId
            if (tableId == null) {
                cleared
            } else {
                // Falls back to the primary table. For example, if table T1 is the primaryTableId
                // of group G, checking out T1 still finds G.
                val group = current.groupForTable(tableId)
                    ?: current.tableGroups.firstOrNull { it.primaryTableId == tableId }
                if (group == null) {
                    cleared
                } else {
                    // Only tables in the group get releasedFromGroup; other tables pass through
                    // unchanged.
                    val memberIds = group.tables.mapTo(mutableSetOf()) { it.id }
                    val remainingGroups = cleared.tableGroups.filterNot { it.id == group.id }
                    val releasedTables = cleared.tables.map { table ->
                        if (table.id in memberIds) releasedFromGroup(table) else table
                    }
                    cleared.copy(
                        tables = releasedTables,
                        tableGroups = remainingGroups,
                    )
                }
            }
        }
        // If a tables load is already running, begin rejects this call, and the revision bump
        // above makes that load reload afterwards.
        refresh()
    }

    /** 仅清空本地购物车。 */
    fun clearCartAfterShared() {
        // Only cart changes; the rest of the order state is kept.
        _state.value = _state.value.copy(cart = emptyList())
    }

    fun refresh() {
        // A duplicate call returns here, before refreshGroups is reached.
        if (!inFlight.begin("tables")) return
        val epoch = sessionEpoch
        val startRev = dataRevision
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                val result = repository.list()
                // A result from an old session changes no state, though the finally block still
                // runs.
                if (epoch != sessionEpoch) return@launch
                if (startRev != dataRevision) {
                    pendingTablesRefresh = true
                    return@launch
                }
                when (result) {
                    is ApiResult.Ok -> onLoaded(result.value)
                    is ApiResult.ApiError -> onFailed(ErrorMapper.messageOf(result))
                    is ApiResult.Network -> onFailed(ErrorMapper.messageOf(result))
                    is ApiResult.Parse -> onFailed(ErrorMapper.messageOf(result))
                }
            } finally {
                // The key is ended before the re-run, so its begin("tables") succeeds. Trace: a
                // load starts at revision 0 and checkout sets revision 1. The result is discarded
                // and the pending flag is set. This block then starts a load at revision 1.
                endInFlightIfCurrent(epoch, "tables")
                if (epoch == sessionEpoch && isActive && pendingTablesRefresh) {
                    pendingTablesRefresh = false
                    refresh()
                }
            }
        }
        // Runs right away, alongside the tables load, and does not wait for it.
        refreshGroups()
    }

    internal fun endInFlightIfCurrent(epoch: Int, key: String) {
        // After reset, the same key may belong to a load in the new session, so an old epoch must
        // not end it.
        if (epoch == sessionEpoch) inFlight.end(key)
    }

    /** 若已加载过则不重复请求。 */
    fun ensureLoaded() {
        if (_state.value.loaded) return
        refresh()
    }

    fun onFilter(filter: TableFilter) {
        _state.update { it.copy(filter = filter) }
    }

    /** 切换区域筛选。 */
    fun onAreaFilter(area: String) {
        _state.update { it.copy(areaFilter = area) }
    }


    /*
     * Keeps the cashier screen's state in one StateFlow of CashierUiState and changes it only through
     * copy-based updates, so observers always see a whole snapshot. Filter, search and view-mode calls
     * edit that snapshot directly. Table-group actions first check the current snapshot and set a busy
     * flag. They then call the optional group repository on viewModelScope and fold the result back
     * into state. Each coroutine captures sessionEpoch when it starts and ignores its result if the
     * epoch has changed. Group actions do nothing unless groupFeatureEnabled is true, which
     * setGroupFeatureEnabled turns on before refreshing groups.
     *
     * When groupRepository is null, group writes return before any request is made, though
     * createTableGroup still reports a bad selection first because that check runs before the null
     * check.
     */

    fun onEventFilter(eventId: String, eventName: String) {
        _state.update { state ->
            // Choosing the event that is already filtered clears the filter.
            val clearFilter = state.eventFilterId == eventId
            state.copy(
                eventFilterId = if (clearFilter) "" else eventId,
                eventFilterName = if (clearFilter) "" else eventName,
            )
        }
    }

    fun onSearch(query: String) = _state.update { it.copy(search = query) }

    fun onViewMode(mode: TableViewMode) = _state.update { it.copy(viewMode = mode) }

    fun setGroupFeatureEnabled(enabled: Boolean) {
        val current = _state.value
        // Returning early when nothing changes avoids a redundant state emission and, when
        // enabling, a second refreshGroups call.
        if (current.groupFeatureEnabled == enabled) return
        // Disabling resets every group field, busy flags included, so no leftover flag can block
        // group actions after the feature is enabled again.
        if (!enabled) {
            _state.update {
                it.copy(
                    groupFeatureEnabled = false,
                    tableGroups = emptyList(),
                    groupSelectMode = false,
                    selectedTableIds = emptySet(),
                    groupSubmitting = false,
                    groupError = null,
                    groupTableSubmitting = false,
                    groupClosing = false,
                )
            }
            return
        }
        // Enabling only sets the flag and asks refreshGroups to load groups, and the selection
        // fields keep their current values.
        _state.update { it.copy(groupFeatureEnabled = true) }
        refreshGroups()
    }

    fun enterGroupSelectMode() {
        if (!_state.value.groupFeatureEnabled) return
        // Entering select mode always starts with an empty selection and clears any earlier group
        // error.
        _state.update {
            it.copy(
                groupSelectMode = true,
                selectedTableIds = emptySet(),
                groupError = null,
            )
        }
    }

    fun exitGroupSelectMode() {
        _state.update {
            it.copy(
                groupSelectMode = false,
                selectedTableIds = emptySet(),
            )
        }
    }

    fun toggleGroupSelection(tableId: String) {
        val current = _state.value
        if (!current.groupSelectMode) return
        // Unknown ids and tables that are not groupSelectable are ignored without setting an
        // error.
        val table = current.tables.firstOrNull { it.id == tableId } ?: return
        if (!table.groupSelectable) return
        // This is a toggle. With {A} selected, tapping A gives {} and tapping B gives {A, B}.
        val next = if (tableId in current.selectedTableIds) {
            current.selectedTableIds - tableId
        } else {
            current.selectedTableIds + tableId
        }
        _state.update { it.copy(selectedTableIds = next, groupError = null) }
    }

    fun createTableGroup(name: String = "") {
        val current = _state.value
        // While groupSubmitting is true, repeated taps are ignored, so only one create request
        // runs at a time.
        if (!current.groupFeatureEnabled || current.groupSubmitting) return
        if (!canCreateGroup(current.selectedTableIds)) {
            // canCreateGroup decides whether the selection is valid, and on rejection the screen
            // shows an error asking for at least two free tables.
            _state.update { it.copy(groupError = GROUP_MIN_TABLES_MESSAGE) }
            return
        }
        val repository = groupRepository ?: return
        // The ids are copied into a list now, so changes to the selection during the request
        // cannot alter what is sent.
        val requestTableIds = current.selectedTableIds.toList()
        val submittedEpoch = sessionEpoch
        _state.update { it.copy(groupSubmitting = true, groupError = null) }
        // On success the screen leaves select mode, clears the selection, and then reloads tables
        // and groups.
        viewModelScope.launch {
            CreateTableGroupWork(repository, requestTableIds, name, submittedEpoch, this@CashierViewModel).run()
        }
    }

    fun dismissGroupError() {
        _state.update {
            it.copy(
                groupError = null,
            )
        }
    }

    fun addTableToGroup(groupId: String, tableId: String) {
        val current = _state.value
        // Adding, removing and closing share the busy flags, so a table change cannot start while
        // another table change or a close is running.
        if (!current.groupFeatureEnabled || current.groupTableSubmitting || current.groupClosing) {
            return
        }
        val repository = groupRepository ?: return
        // The group must exist in the current snapshot, otherwise the call does nothing.
        current.groupById(groupId) ?: return
        val table = current.tables.firstOrNull { it.id == tableId } ?: return
        // isAddableToGroup decides eligibility, and the error tells the user to pick a free table
        // that is not already in another group.
        if (!table.isAddableToGroup()) {
            _state.update {
                it.copy(groupError = GROUP_TABLE_NOT_ADDABLE_MESSAGE)
            }
            return
        }
        val submittedEpoch = sessionEpoch
        _state.update {
            it.copy(
                groupTableSubmitting = true,
                groupError = null,
            )
        }
        // The returned group is merged into the list at once so the UI updates immediately, and a
        // refresh then reloads the full lists.
        viewModelScope.launch {
            AddTableToGroupWork(repository, groupId, tableId, submittedEpoch, this@CashierViewModel).run()
        }
    }

    fun removeTableFromGroup(groupId: String, tableId: String) {
        val current = _state.value
        if (!current.groupFeatureEnabled || current.groupTableSubmitting || current.groupClosing) {
            return
        }
        val repository = groupRepository ?: return
        val group = current.groupById(groupId) ?: return
        // The primary table can never be removed, and this is checked locally so no request is
        // sent.
        if (tableId == group.primaryTableId) {
            _state.update {
                it.copy(groupError = GROUP_PRIMARY_REMOVE_MESSAGE)
            }
            return
        }
        // A table id that is not in the current table list is ignored without showing an error.
        if (current.tables.none { it.id == tableId }) return
        val submittedEpoch = sessionEpoch
        _state.update {
            it.copy(
                groupTableSubmitting = true,
                groupError = null,
            )
        }
        viewModelScope.launch {
            removeTableFromGroupResult(repository, groupId, tableId, submittedEpoch)
        }
    }

    fun dissolveGroup(groupId: String) {
        val current = _state.value
        if (!current.groupFeatureEnabled || current.groupClosing || current.groupTableSubmitting) {
            return
        }
        val repository = groupRepository ?: return
        val group = current.groupById(groupId) ?: return
        // Dissolving is refused while the group still has unpaid items. For example, itemCount 3
        // sets an error telling the user to check out or cancel the whole group, and no request is
        // made.
        if (group.itemCount > 0) {
            _state.update {
                it.copy(groupError = GROUP_DISSOLVE_WITH_ITEMS_MESSAGE)
            }
            return
        }
        // The repository call is passed as a lambda together with a success message, so dissolve
        // and cancel share the closeGroup path.
        closeGroup(groupId, { repository.dissolve(groupId) }, GROUP_DISSOLVED_NOTICE)
    }

    fun cancelGroup(groupId: String) {
        val current = _state.value
        if (!current.groupFeatureEnabled || current.groupClosing || current.groupTableSubmitting) {
            return
        }
        val repository = groupRepository ?: return
        // Unlike dissolveGroup, cancelling does not check itemCount, so a group that still has
        // items can be cancelled.
        current.groupById(groupId) ?: return
        closeGroup(groupId, { repository.cancel(groupId) }, GROUP_CANCELLED_NOTICE)
    }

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

    /**
     * Re-fetches the table-group snapshots when the group feature is enabled.
     *
     * groupRepository is optional; when it is null, refreshGroups and primaryTableIdFor return
     * early without any network call.
     */
    internal fun refreshGroups() {
        if (!_state.value.groupFeatureEnabled) return
        val repo = groupRepository ?: return
        // The in-flight key is taken only after both early returns, so a disabled feature or
        // missing repository never leaves the key held.
        if (!inFlight.begin("table-groups")) return
        // Captured before launch so the checks after the suspending list call can tell whether
        // the session or the local data changed while it ran.
        val epoch = sessionEpoch
        val revision = dataRevision
        viewModelScope.launch {
            with(RefreshGroupsBlock(repo, epoch, this@CashierViewModel, revision)) { invoke() }
        }
    }

    /**
     * A group that is not open is removed by id. An open group replaces the entry with the same id
     * in place, keeping list order, or is appended. For example, with [A, B], an open B' gives [A,
     * B'], and a closed C leaves [A, B].
     */
    internal fun upsertGroup(groups: List<TableGroupDto>, group: TableGroupDto): List<TableGroupDto> =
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
        // Clears any old error and sets groupClosing before the request starts, so the UI
        // reflects the pending close at once.
        _state.update {
            it.copy(
                groupError = null,
                groupClosing = true,
            )
        }
        // Removes the group and resets each member table locally, then reconciles with the server.
        viewModelScope.launch {
            CloseGroupWork(request, epoch, this@CashierViewModel, groupId, notice).run()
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
    internal fun releasedFromGroup(table: TableUi): TableUi = table.copy(
        status = TableStatus.Idle,
        diningMinutes = null,
        guestCount = 0,
        tempCount = 0,
        serverStatus = "free",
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
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> {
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
            val base = if (previousSelection != null) withOrderStateCleared(it) else it
            // Seat the table's guest count, falling back to its capacity.
            base.copy(
                selectedTableId = tableId,
                orderLoading = false,
                orderError = null,
                guestCount = table.guestCount.takeIf { count -> count > 0 } ?: table.capacity,
                transferNotice = null,
            )
        }
        // The order is loaded only when the table has a current order; otherwise the cleared order
        // state stays empty.
        table.currentOrderId?.let { loadOrder(it) }
    }

    /**
     * Resets every order-related field, including the cart and the submit notices, so nothing
     * from the previous table carries over.
     */
    internal fun withOrderStateCleared(s: CashierUiState): CashierUiState = s.copy(
        order = null,
        orderLoading = false,
        orderError = null,
        cart = emptyList(),
        openedCapacity = null,
        submitError = null,
        submitNotice = null,
        submitOutcomeUnknown = false,
        orderScope = "",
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
        // The sheet opens at once with dishesLoading true. sourceOpen is true when the table has an
        // order id or is not Idle.
        _state.update {
            it.copy(
                transferSheet = TransferSheetUi(
                    sourceTableId = table.id,
                    sourceTableNumber = table.number,
                    sourceOpen = table.currentOrderId != null || table.status != TableStatus.Idle,
                    canCreateTemp = table.canAddTemp,
                    isLocked = table.isLocked,
                    dishesLoading = true,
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

    /*
     * Drives the cashier's table transfer sheet as one immutable state held in a StateFlow. Each
     * public action copies that state and does nothing while the sheet is absent or a submit is
     * running. Lock toggling is optimistic: it writes the new lock flag first, then either confirms it
     * into the table list or rolls it back. Dish loading is guarded twice, by an InFlight key and by
     * the captured session epoch, and move quantities are clamped to each item's maximum.
     */

    fun toggleTransferLock() {
        val sheet = _state.value.transferSheet ?: return
        if (sheet.submitting) return
        // Computed from the snapshot and captured by the coroutine, so the request, the
        // confirmation and the rollback all use the same value even if the state changes while the
        // call runs.
        val nextLocked = !sheet.isLocked
        _state.update {
            it.copy(
                transferSheet = it.transferSheet?.copy(
                    isLocked = nextLocked,
                    lockSyncing = true,
                    error = null,
                ),
            )
        }
        viewModelScope.launch {
            when (val result = repository.setLock(sheet.sourceTableId, nextLocked)) {
                is ApiResult.Ok -> {
                    // 锁定成功后关闭转台面板并提示
                    _state.update {
                        // On success the sheet closes, and only the source table's row in the list
                        // takes the new flag.
                        it.copy(
                            tables = it.tables.map { table ->
                                if (table.id == sheet.sourceTableId) table.copy(isLocked = nextLocked) else table
                            },
                            transferSheet = null,
                            transferNotice = if (nextLocked) "已锁台：顾客扫码暂不可点餐" else "已解锁：顾客可正常扫码点餐",
                        )
                    }
                }
                else -> {
                    // 服务端拒绝时回退乐观更新的锁定状态
                    _state.update {
                        // Rolls back to the opposite of nextLocked. Locking an unlocked table
                        // sends true and restores false. If the sheet was closed in the meantime,
                        // the ?.copy leaves it null and nothing is restored.
                        it.copy(
                            transferSheet = it.transferSheet?.copy(
                                isLocked = !nextLocked,
                                lockSyncing = false,
                                error = ErrorMapper.messageOf(result),
                            ),
                        )
                    }
                }
            }
        }
    }

    fun retryTransferDishes() {
        val sheet = _state.value.transferSheet ?: return
        if (sheet.submitting) return
        // Proceeds only when InFlight accepts the key, so repeated taps do not start parallel
        // loads.
        if (!inFlight.begin("table-transfer-dishes")) return
        // Captured before launching, so fetchTransferDishes can tell whether its result still
        // belongs to the current session.
        val epoch = sessionEpoch
        _state.update { it.copy(transferSheet = it.transferSheet?.copy(dishesLoading = true, dishesError = null)) }
        val tableId = sheet.sourceTableId
        viewModelScope.launch {
            try {
                fetchTransferDishes(tableId, epoch)
            } finally {
                // finally runs on success, error and cancellation alike.
                endInFlightIfCurrent(epoch, "table-transfer-dishes")
            }
        }
    }

    /**
     * A result is applied only if the epoch is unchanged and the open sheet still shows the same
     * source table. Otherwise the state is returned untouched.
     */
    private suspend fun fetchTransferDishes(tableId: String, epoch: Int) {
        when (val result = transferRepository.dishes(tableId)) {
            is ApiResult.Ok -> {
                // 纪元已变时丢弃过期结果
                if (epoch != sessionEpoch) return
                _state.update {
                    val current = it.transferSheet
                    if (current != null && current.sourceTableId == tableId) {
                        // Selected quantities are reset because the dish list they referred to has
                        // just been replaced.
                        it.copy(transferSheet = current.copy(
                            dishesLoading = false,
                            dishes = movableSheetDishes(result.value).map(TableDishDto::toUi),
                            dishesError = null,
                            moveQuantities = emptyMap(),
                        ))
                    } else it
                }
            }
            else -> if (epoch == sessionEpoch) {
                _state.update {
                    val current = it.transferSheet
                    if (current != null && current.sourceTableId == tableId) {
                        // On failure the dish list is emptied, but moveQuantities are left as they
                        // were.
                        it.copy(transferSheet = current.copy(
                            dishesLoading = false,
                            dishes = emptyList(),
                            dishesError = ErrorMapper.messageOf(result),
                        ))
                    } else it
                }
            }
        }
    }

    // 按所选动作切换转台面板步骤，动作不可用或提交中时忽略
    fun onTransferAction(action: TableTransferAction) {
        _state.update { state ->
            val sheet = state.transferSheet
            if (sheet == null || sheet.submitting) {
                state
            } else {
                // The sheet's can* flags gate each action, and a disallowed action returns the
                // state unchanged.
                val allowed = when (action) {
                    TableTransferAction.Move -> sheet.canMove
                    TableTransferAction.Merge -> sheet.canMerge
                    TableTransferAction.Cancel -> sheet.canCancel
                }
                if (!allowed) {
                    state
                } else {
                    val nextStep = when (action) {
                        TableTransferAction.Move -> TransferStep.Move
                        TableTransferAction.Merge -> TransferStep.Merge
                        TableTransferAction.Cancel -> TransferStep.Cancel
                    }
                    // Any chosen target table and any error are cleared on every step change, so a
                    // target picked for one action never carries into another.
                    state.copy(
                        transferSheet = sheet.copy(
                            step = nextStep,
                            // 进入移菜步骤时清空已选数量
                            moveQuantities = if (nextStep == TransferStep.Move) emptyMap()
                                else sheet.moveQuantities,
                            targetTableId = null,
                            error = null,
                        ),
                    )
                }
            }
        }
    }

    fun backToTransferActions() {
        _state.update { state ->
            val sheet = state.transferSheet
            if (sheet == null || sheet.submitting) {
                state
            } else {
                // Returning to the action list keeps moveQuantities and clears only the target and
                // the error.
                state.copy(transferSheet = sheet.copy(step = TransferStep.Actions, targetTableId = null, error = null))
            }
        }
    }

    fun setMoveQuantity(orderItemId: String, quantity: Int) {
        _state.update { state ->
            val sheet = state.transferSheet
            if (sheet == null || sheet.submitting || sheet.step != TransferStep.Move) {
                state
            } else {
                // An item whose maximum is zero or less is ignored entirely, and no entry is
                // written for it.
                val max = sheet.maxMoveQuantityOf(orderItemId)
                if (max <= 0) {
                    state
                } else {
                    state.copy(
                        transferSheet = sheet.copy(
                            moveQuantities = sheet.moveQuantities + (orderItemId to quantity.coerceIn(0, max)),
                            error = null,
                        ),
                    )
                }
            }
        }
    }

    fun incrementMoveQuantity(orderItemId: String) {
        val sheet = _state.value.transferSheet ?: return
        // Clamping in setMoveQuantity makes an increment at the maximum a no-op. With max 2 and
        // the current value 2, it asks for 3 and stores 2.
        setMoveQuantity(orderItemId, sheet.moveQuantityOf(orderItemId) + 1)
    }

    fun decrementMoveQuantity(orderItemId: String) {
        val sheet = _state.value.transferSheet ?: return
        // A decrement at 0 asks for -1, which setMoveQuantity clamps back to 0.
        setMoveQuantity(orderItemId, sheet.moveQuantityOf(orderItemId) - 1)
    }

    /*
     * Runs the cashier screen's table-transfer sheet, which has three actions: moving dishes to
     * another table, merging tables and cancelling a table. All UI state lives in one CashierUiState
     * flow and is changed only through atomic update calls with copy. Each action first checks the
     * sheet's step, so a merge has to pass requestMerge before confirmMerge will accept it. The
     * submitting flag is set before a request starts, and while it is set every action and dismissal
     * is ignored. sessionEpoch is captured when a request starts, and a result that returns under a
     * different epoch is dropped.
     */

    /** 转菜弹层「全选」：把每道菜的转出数量设为其可转数量。忙时忽略。 */
    public fun selectAllMoveDishes() {
        _state.update { current ->
            val sheet = current.transferSheet
            // Any guard failure returns current unchanged, so the flow emits nothing new.
            if (sheet == null || sheet.submitting || sheet.step != TransferStep.Move) {
                current
            } else {
                // If dishes A has quantity 2 and B has quantity 3, this gives {A=2, B=3} and
                // replaces any partial selection. If two dishes share an id, associate keeps the
                // later one.
                val allQuantities = sheet.dishes.associate { it.id to it.quantity }
                current.copy(
                    transferSheet = sheet.copy(
                        moveQuantities = allQuantities,
                    ),
                )
            }
        }
    }

    /** 选择目标桌台。拒绝源台桌及不在桌台列表中的桌台。忙时忽略。 */
    public fun selectTransferTarget(tableId: String) {
        _state.update { current ->
            val sheet = current.transferSheet
            if (sheet == null || sheet.submitting) {
                current
            } else if (tableId == sheet.sourceTableId || current.tables.none { it.id == tableId }) {
                current
            } else {
                current.copy(
                    transferSheet = sheet.copy(
                        targetTableId = tableId,
                    ),
                )
            }
        }
    }

    /** 提交转菜。仅当有至少一项数量为正、已选有效目标台、不忙时提交。 */
    public fun submitMove() {
        val current = _state.value
        val sheet = current.transferSheet ?: return
        if (sheet.submitting || sheet.step != TransferStep.Move) return
        // Deal child rows are never sent, and each quantity is capped at the dish's quantity.
        // Selecting 5 of a dish with quantity 3 sends 3, and rows that come out at 0 or less are
        // dropped.
        val items = sheet.dishes.filterNot { it.isDealChild }
            .mapNotNull { dish ->
                val quantity = sheet.moveQuantityOf(dish.id).coerceAtMost(dish.quantity)
                if (quantity > 0) MoveDishItemBody(orderItemId = dish.id, quantity = quantity) else null
            }
        if (items.isEmpty()) {
            setTransferError("请选择要移出的菜品")
            return
        }
        // The target is checked again here because the table list may have changed since it was
        // picked.
        val targetId = validTransferTarget(sheet, current)
        if (targetId == null) {
            setTransferError("请选择目标桌台")
            return
        }
        submitTransfer(
            sourceTableId = sheet.sourceTableId,
            successNotice = ::moveNoticeText,
        ) {
            transferRepository.moveDishes(
                tableId = sheet.sourceTableId,
                targetTableId = targetId,
                items = items,
            )
        }
    }

    /** 并台：校验目标桌台后进入确认步骤。 */
    public fun requestMerge() {
        val current = _state.value
        val sheet = current.transferSheet ?: return
        if (sheet.submitting || sheet.step != TransferStep.Merge) return
        val targetId = validTransferTarget(sheet, current)
        if (targetId == null) {
            setTransferError("请选择目标桌台")
            return
        }
        _state.update {
            // The sheet may have closed between the snapshot and this update, and in that case the
            // state is left as is.
            val s = it.transferSheet ?: return@update it
            it.copy(
                transferSheet = s.copy(
                    step = TransferStep.MergeConfirm,
                    targetTableId = targetId,
                ),
            )
        }
    }

    /** 确认并台：提交合并请求。 */
    public fun confirmMerge() {
        val current = _state.value
        val sheet = current.transferSheet ?: return
        // The merge can only be sent from MergeConfirm, so requestMerge must move the sheet there
        // first.
        if (sheet.submitting || sheet.step != TransferStep.MergeConfirm) return
        val targetId = validTransferTarget(sheet, current)
        if (targetId == null) {
            setTransferError("请选择目标桌台")
            return
        }
        submitTransfer(
            sourceTableId = sheet.sourceTableId,
            successNotice = ::mergeNoticeText,
        ) {
            transferRepository.merge(tableId = sheet.sourceTableId, targetTableId = targetId)
        }
    }

    /** 确认撤台：提交撤台请求，成功后以源台桌已关闭结束转台。 */
    public fun confirmCancel() {
        val sheet = _state.value.transferSheet ?: return
        if (sheet.submitting || sheet.step != TransferStep.Cancel) return
        val tableId = sheet.sourceTableId
        // Setting submitting before the launch makes repeated taps and dismissal no-ops until the
        // request ends.
        _state.update { s ->
            s.transferSheet?.let { sheet ->
                s.copy(transferSheet = sheet.copy(submitting = true))
            } ?: s
        }
        val epoch = sessionEpoch
        viewModelScope.launch {
            val result = transferRepository.cancel(tableId = tableId)
            // If the epoch changed while cancel was in flight, the result is discarded without
            // touching state.
            if (epoch != sessionEpoch) return@launch
            when (result) {
                is ApiResult.Ok -> finishTransfer(
                    sourceTableId = tableId,
                    sourceClosed = true,
                    notice = CANCEL_NOTICE,
                    epoch = epoch,
                )
                else -> failTransfer(tableId, result)
            }
        }
    }

    /** 关闭转台弹层。提交中忽略（不允许中途取消请求）。 */
    public fun dismissTransferSheet() {
        // A sheet with a request in flight stays open.
        if (_state.value.transferSheet?.submitting == true) return
        _state.update { it.copy(transferSheet = null) }
    }

    /** 关闭转台通知。 */
    public fun dismissTransferNotice() {
        _state.update { it.copy(transferNotice = null) }
    }

    /**
     * Returns the chosen target only when it is not the source and still appears in tables, and
     * returns null otherwise. Callers show the select-target error on null.
     */
    private fun validTransferTarget(sheet: TransferSheetUi, state: CashierUiState): String? =
        sheet.targetTableId?.takeIf { targetId ->
            targetId != sheet.sourceTableId && state.tables.any { it.id == targetId }
        }

    private fun setTransferError(message: String) {
        // This does nothing when no sheet is open.
        _state.update { current ->
            val sheet = current.transferSheet ?: return@update current
            current.copy(transferSheet = sheet.copy(error = message))
        }
    }

    /*
     * Holds the cashier screen state in one StateFlow of CashierUiState and changes it through table
     * selection, guest-count edits and table transfer or merge submissions. A transfer first marks its
     * sheet as submitting and then runs the request in viewModelScope. On failure, the backend message
     * goes into the sheet. On success, the sheet closes, the tables are refreshed, and the source
     * table's order is cleared or reloaded. sessionEpoch is read before a request and checked again
     * when it returns. orderLoadToken is incremented whenever the selected order context is switched
     * away or cleared.
     */

    private fun submitTransfer(
        sourceTableId: String,
        successNotice: (TransferResultDto) -> String,
        request: suspend () -> ApiResult<TransferResultDto>
    ) {
        // If no sheet is open for sourceTableId, the update returns the state unchanged, so a
        // stale call never marks another table's sheet as submitting.
        _state.update { s ->
            val sheet = s.transferSheet?.takeIf { it.sourceTableId == sourceTableId } ?: return@update s
            s.copy(transferSheet = sheet.copy(submitting = true, error = null))
        }
        // This is read before launching so that a reply that returns after the epoch has moved is
        // dropped.
        val epoch = sessionEpoch
        viewModelScope.launch {
            submitTransferResult(request, epoch, sourceTableId, successNotice)
        }
    }

    /** 转菜失败：保留抽屉并把后端 message 写入抽屉内联错误区，收银员不必重新打开。 */
    internal fun failTransfer(sourceTableId: String, result: ApiResult<*>) {
        val message = ErrorMapper.messageOf(result)
        _state.update { s ->
            val sheet = s.transferSheet?.takeIf { it.sourceTableId == sourceTableId } ?: return@update s
            s.copy(
                transferSheet = sheet.copy(
                    submitting = false,
                    error = message
                )
            )
        }
    }

    /**
     * 转并台提交后收尾：关抽屉并出反馈，刷新桌台；源台原本就是当前台时，订单已不在则清空订单上下文，
     * 仍有活动订单则重新加载。
     * [epoch] 为发起时的会话代号：异步返回时若已被推进，整体丢弃，不得写入新登录态。
     */
    internal suspend fun finishTransfer(sourceTableId: String, sourceClosed: Boolean, notice: String, epoch: Int) {
        if (epoch != sessionEpoch) return
        // This is read before the sheet closes and before the suspending refresh, because the
        // selection can change while the refresh is awaited.
        val wasSelected = _state.value.selectedTableId == sourceTableId
        _state.update { it.copy(transferSheet = null, transferNotice = notice) }
        val refreshed = repository.list()
        // This is checked again because the epoch may have advanced while repository.list() was
        // suspended.
        if (epoch != sessionEpoch) return
        val tables = (refreshed as? ApiResult.Ok)?.value
        if (tables != null) onLoaded(tables) else onFailed(ErrorMapper.messageOf(refreshed))
        val dto = tables?.firstOrNull { it.id == sourceTableId }
        // 刷新失败时源台状态未知，不视为已关台；刷新成功且源台无活动订单即视为已关台。
        val stillOpen = !dto?.currentOrderId.isNullOrBlank()
        // For example, if sourceClosed is false and the refresh returns the source with a blank
        // currentOrderId, stillOpen is false and orderGone is true. If the refresh fails, tables
        // is null and only sourceClosed decides.
        val orderGone = sourceClosed || (tables != null && !stillOpen)

        // This also counts a selection cleared to null during the refresh, as long as the source
        // was selected when the method started.
        val stillOnSource = _state.value.selectedTableId == sourceTableId ||
            (wasSelected && _state.value.selectedTableId == null)
        if (wasSelected && orderGone && stillOnSource) {
            orderLoadToken++
            _state.update { withOrderStateCleared(it) }
        } else if (wasSelected && !orderGone && stillOpen && stillOnSource && dto != null) {
            // 源台仍有活动订单：重新加载订单拿最新快照。
            dto.currentOrderId?.let { loadOrder(it) }
        }
    }

    /**
     * For example, 3 items, quantity 5 and sourceClosed give "移菜成功：已移出 3 道菜，共 5 件，源桌台已关台".
     */
    internal fun moveNoticeText(result: TransferResultDto): String {
        val moved = "已移出 ${result.movedItemCount} 道菜，共 ${result.movedQuantity} 件"
        return if (result.sourceClosed) "移菜成功：$moved，源桌台已关台" else "移菜成功：$moved"
    }

    internal fun mergeNoticeText(result: TransferResultDto): String =
        "转并台成功：已转入 ${result.movedItemCount} 道菜，共 ${result.movedQuantity} 件"

    fun openTable(tableId: String, capacity: Int) {
        val current = _state.value
        val table = current.tables.firstOrNull { it.id == tableId } ?: return
        // A table that already has an order goes through onSelect. Otherwise the code below
        // prepares a fresh new-order draft.
        if (table.currentOrderId != null) {
            onSelect(tableId); return
        }
        // 切换到另一张台时推进代际 token，使在途的订单加载响应判失效直接丢弃。重复点同一台不算切换，不推进。
        val switching = current.selectedTableId != null && current.selectedTableId != tableId
        if (switching) orderLoadToken++
        _state.update { s ->
            // 结果未知的提交提示只在同一台上保留。
            val keepUnknown = !switching && s.submitOutcomeUnknown
            // Capacity is clamped, so 40 becomes 25 and 0 becomes 1. Staying on the same table
            // keeps the cart and orderScope.
            s.copy(
                selectedTableId = tableId,
                order = null,
                orderLoading = false,
                orderError = null,
                cart = if (switching) emptyList() else s.cart,
                openedCapacity = capacity.coerceIn(MIN_TABLE_CAPACITY, MAX_TABLE_CAPACITY),
                guestCount = capacity.coerceIn(MIN_TABLE_CAPACITY, MAX_TABLE_CAPACITY),
                submitting = false,
                submitError = if (keepUnknown) s.submitError else null,
                submitNotice = if (keepUnknown) s.submitNotice else null,
                submitOutcomeUnknown = if (switching) false else s.submitOutcomeUnknown,
                orderScope = if (switching) "" else s.orderScope
            )
        }
    }

    /**
     * This only changes local state, within 1..50, which is wider than the 1..25 applied when a
     * table is opened.
     */
    fun setGuestCount(count: Int) = _state.update { it.copy(guestCount = count.coerceIn(1, MAX_GUEST_COUNT)) }

    fun updateGuestCount(count: Int) {
        val capped = count.coerceIn(1, MAX_GUEST_COUNT)
        _state.update { it.copy(guestCount = capped) }
        // The loaded order's id is preferred, with the selected table's currentOrderId as the
        // fallback. If neither exists, the change stays local.
        val orderId = _state.value.order?.id ?: _state.value.selectedTable?.currentOrderId
        if (orderId.isNullOrBlank()) return
        viewModelScope.launch {
            // Success reloads the order to get the server's copy. Failure sets the top-level
            // error, while guestCount keeps the capped value.
            when (val result = orderRepository.updateOrderGuestCount(orderId, capped)) {
                is ApiResult.Ok -> loadOrder(orderId)
                else -> _state.update { it.copy(error = ErrorMapper.messageOf(result)) }
            }
        }
    }

    /*
     * Drives the cashier screen's state by creating temporary tables and loading menu items and deals
     * into one MutableStateFlow of CashierUiState. Each action claims an InFlight key before launching
     * in viewModelScope and releases it in finally, so repeated taps during a request are dropped.
     * sessionEpoch is captured before each launch and compared afterwards, so results from an older
     * session are not written into state. loadMenu, onSelectCategory and reloadMenuItems share the
     * "menu" key, so only one menu load runs at a time.
     */

    /**
     * 在 parent 之下创建临时桌台。
     * 成功后刷新桌台列表，反馈走 transferNotice；失败写 error。
     */
    fun createTempTable(parentId: String) {
        // The key includes parentId, so creates under different parents can overlap, while repeats
        // for the same parent are ignored.
        val key = "create-temp:$parentId"
        if (!inFlight.begin(key)) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            try {
                when (val created = repository.createTempTable(parentId)) {
                    // Both the error and the success path compare epochs before writing state.
                    !is ApiResult.Ok -> if (epoch == sessionEpoch) _state.update { it.copy(error = ErrorMapper.messageOf(created)) }
                    is ApiResult.Ok -> if (epoch == sessionEpoch) {
                        _state.update {
                            it.copy(transferNotice = "已增开 ${created.value.tableNumber}")
                        }
                        // 刷新列表让新临时桌台出现
                        val refreshed = repository.list()
                        // The epoch is checked again because the session may change while list()
                        // is suspended.
                        if (epoch == sessionEpoch) {
                            if (refreshed is ApiResult.Ok) {
                                onLoaded(refreshed.value)
                            }
                        }
                    }
                }
            } finally {
                // Releasing in finally keeps the key from staying claimed if a call throws or the
                // coroutine is cancelled.
                endInFlightIfCurrent(epoch, key)
            }
        }
    }

    /**
     * 拉取菜单。已加载且无错误时（非 force）直接返回；菜单在途时不重复拉取。
     */
    fun loadMenu(force: Boolean = false) {
        val current = _state.value
        // With force=false, a menu that was loaded without error is kept; a stored menuError lets
        // the load run again.
        if (!force && current.menuLoaded && current.menuError == null) return

        // The cache is cleared before the in-flight check, so it is emptied even when a running
        // load makes this call return.
        flavorCache.clear()
        if (!inFlight.begin("menu")) return
        val epoch = sessionEpoch
        _state.update {
            it.copy(
                menuLoading = true,
                menuError = null,
            )
        }
        // Categories, then the selected category's items, then the deals. menuLoaded becomes true
        // after every finished attempt, so the flag alone does not mean the load succeeded.
        viewModelScope.launch { LoadMenuBlock(epoch, this@CashierViewModel)() }
    }

    fun retryMenu() {
        val current = _state.value
        // With no categories yet, a full loadMenu runs; otherwise deals are retried only if they
        // failed, then the current page's items are reloaded.
        if (current.menuCategories.isEmpty()) {
            loadMenu()
            return
        }
        if (current.dealsError != null) retryDeals()
        reloadMenuItems()
    }

    /**
     * 单独重试套餐大类。inFlight key "deals" 单飞，在途时不重复发起。
     */
    fun retryDeals() {
        if (!inFlight.begin("deals")) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            try {
                loadDealsIntoState(epoch)
            } finally {
                endInFlightIfCurrent(epoch, "deals")
            }
        }
    }

    /** 选中大类（null=全部；blank 归一为全部）。换 id 即触发 reloadMenuItems 取该类菜品。 */
    fun onSelectCategory(categoryId: String?) {
        // For example, "" or "  " become null, the same as selecting all.
        val normalized = categoryId?.takeIf { it.isNotBlank() }
        // Re-picking the current category while deals are shown still continues, which switches
        // the view back from deals.
        if (_state.value.selectedCategoryId == normalized && !_state.value.dealsSelected) return
        // busy 防重入：菜单加载尚未就绪时不换大类（免引未就绪态）
        if (inFlight.isInFlight("menu")) return
        _state.update {
            it.copy(
                selectedCategoryId = normalized,
                menuItems = emptyList(),
                menuError = null,
                dealsSelected = false,
            )
        }
        reloadMenuItems()
    }

    /**
     * 选中套餐大类。无 deals 数据或正提交时短路。
     */
    fun onSelectDeals() {
        if (_state.value.submitting) return // 提交中禁切套餐
        if (!_state.value.hasDeals) return
        _state.update { it.copy(dealsSelected = true) }
    }

    /**
     * 本地菜名关键词过滤：只更新 menuSearch，不发起任何请求。
     */
    fun onMenuSearch(query: String) {
        _state.update { it.copy(menuSearch = query) }
    }

    /** 按当前 selectedCategoryId 重拉本页菜品。
     *  busy 防重入：菜单已在途时不重拉。 */
    internal fun reloadMenuItems() {
        if (!inFlight.begin("menu")) return
        val epoch = sessionEpoch
        _state.update { it.copy(menuLoading = true, menuError = null) }
        viewModelScope.launch {
            try {
                // Read inside the coroutine, so it sees the category that onSelectCategory has
                // just stored.
                val id = _state.value.selectedCategoryId
                loadItemsIntoState(id, epoch)
            } finally {
                endInFlightIfCurrent(epoch, "menu")
                if (epoch == sessionEpoch) _state.update { it.copy(menuLoading = false, menuLoaded = true) }
            }
        }
    }

    /*
     * Keeps the cashier screen's state in one StateFlow and runs menu work against the repositories:
     * toggling an item's sold-out flag, loading menu items and loading meal deals. Each async path
     * captures sessionEpoch when it starts and writes state only if the epoch is still the same, so
     * results from an older session are dropped. A sold-out toggle is blocked while the state shows
     * one pending and while the shared InFlight key is held, and that key is released in a finally
     * block.
     */

    fun toggleSoldOut(item: MenuItemUi) {
        // An early return while a toggle is pending stops a second tap from starting another
        // request.
        if (_state.value.soldOut?.inFlight == true) return
        if (!inFlight.begin("menu-item-sold-out")) return
        // Captured before launching so the coroutine can tell whether the session changed while
        // the request was running.
        val epoch = sessionEpoch
        // An item that is currently available gets marked sold out, and vice versa.
        val soldOut = item.available
        // Storing the item id lets the failure branch attach its error only to this item's action.
        _state.update { it.copy(soldOut = SoldOutActionUi(itemId = item.id, inFlight = true)) }
        viewModelScope.launch {
            try {
                when (val result = menuRepository.setItemSoldOut(item.id, soldOut)) {
                    is ApiResult.Ok -> if (epoch == sessionEpoch) {
                        _state.update { it.copy(soldOut = null) }
                        reloadMenuItems()
                    }
                    else -> if (epoch == sessionEpoch) {
                        val message = ErrorMapper.messageOf(result)
                        _state.update {
                            val action = it.soldOut
                            // Another action may have replaced this one meanwhile, so only a
                            // matching item id receives the error.
                            if (action?.itemId == item.id) {
                                it.copy(soldOut = action.copy(inFlight = false, error = message))
                            } else {
                                it
                            }
                        }
                    }
                }
            } finally {
                // Runs on success, failure and cancellation, so the key is never left held by this
                // coroutine.
                endInFlightIfCurrent(epoch, "menu-item-sold-out")
            }
        }
    }

    fun dismissSoldOut() {
        // Does nothing while a request is pending or when there is no action, returning the state
        // unchanged.
        _state.update { current ->
            current.soldOut
                ?.takeUnless { it.inFlight }
                ?.let { current.copy(soldOut = null) }
                ?: current
        }
    }

    internal suspend fun loadItemsIntoState(categoryId: String?, epoch: Int) {
        when (val result = menuRepository.items(categoryId)) {
            is ApiResult.Ok -> if (epoch == sessionEpoch) {
                _state.update { s ->
                    val order = s.menuCategories.mapIndexed { idx, cat -> cat.id to idx }.toMap()
                    s.copy(
                        menuItems = result.value
                            .sortedWith(compareBy(
                                { order[it.categoryId] ?: Int.MAX_VALUE },
                                { it.sortOrder },
                                { it.name },
                            ))
                            .map { it.toUi() },
                        menuError = null,
                    )
                }
            }
            else -> onMenuFailed(ErrorMapper.messageOf(result), epoch)
        }
    }

    internal fun onMenuFailed(message: String, epoch: Int) {
        if (epoch != sessionEpoch) return
        // Items are cleared so an old list is not shown next to the error.
        _state.update { it.copy(menuError = message, menuItems = emptyList()) }
    }

    internal suspend fun loadDealsIntoState(epoch: Int) {
        if (epoch != sessionEpoch) return
        _state.update { it.copy(dealsLoading = true, dealsError = null) }
        // The two requests run one after the other, and an epoch check follows each so a stale
        // session never writes deals.
        val fixedResult = menuRepository.mealDeals()
        if (epoch != sessionEpoch) return
        val customResult = menuRepository.customMealDeals()
        if (epoch != sessionEpoch) return

        val fixed = when (fixedResult) {
            is ApiResult.Ok -> fixedResult.value.filter(MealDealDto::isActive).map { it.toUi() }
            else -> null
        }
        val custom = when (customResult) {
            is ApiResult.Ok -> customResult.value.filter(CustomMealDealDto::isActive).map { it.toUi() }
            else -> null
        }
        // A failed source contributes no deals while the other source's deals are still shown.
        val resolved = (fixed ?: emptyList()) + (custom ?: emptyList())
        // When both fail, only the fixed deals' message is shown.
        val error = when {
            fixedResult !is ApiResult.Ok -> ErrorMapper.messageOf(fixedResult)
            customResult !is ApiResult.Ok -> ErrorMapper.messageOf(customResult)
            else -> null
        }
        _state.update {
            it.copy(
                deals = resolved,
                dealsLoading = false,
                dealsLoaded = true,
                dealsError = error,
                // Keep the deals selection only while there are deals to show.
                dealsSelected = it.dealsSelected && resolved.isNotEmpty(),
            )
        }
    }

    /*
     * Handles the cashier screen's dish and deal taps. A dish tap adds the dish directly, opens a
     * flavor picker from cached groups, or first fetches the item's flavor groups. All screen state
     * sits in one MutableStateFlow that is changed only through update. A session epoch drops fetch
     * answers from an older session, and per-item InFlight keys stop duplicate flavor requests. The
     * picker flow runs tapDish, then selectFlavorOption, then confirmFlavors, which closes the picker
     * before the dish is added.
     */

    fun tapDish(item: MenuItemUi) {
        if (_state.value.submitting) return
        if (!item.available) return
        if (_state.value.flavorPicker != null) return
        // A second tap on the same item during its fetch is ignored here. A tap on another item
        // still goes on, and InFlight then decides per item key.
        if (_state.value.flavorLoadingId == item.id) return
        val cached = flavorCache[item.id]
        if (cached != null) {
            openFlavorsOrAdd(item, cached)
            return
        }
        fetchFlavors(item)
    }

    /**
     * Acts only while a picker is open and not loading, such as the error picker shown after a
     * failed fetch.
     */
    fun retryFlavors() {
        val picker = _state.value.flavorPicker ?: return
        if (picker.loading) return
        fetchFlavors(picker.item)
    }

    fun dismissFlavorPicker() {
        _state.update { it.copy(flavorPicker = null) }
    }

    fun selectFlavorOption(groupId: String, optionId: String) {
        _state.update { current ->
            val picker = current.flavorPicker
            if (picker != null) {
                current.copy(flavorPicker = applyFlavorOption(picker, groupId, optionId))
            } else {
                current
            }
        }
    }

    /**
     * The picker's values are read first because the picker is cleared before the dish is added.
     */
    fun confirmFlavors() {
        val picker = _state.value.flavorPicker ?: return
        if (!picker.canConfirm) return
        val item = picker.item
        val flavorText = picker.flavorText
        val optionIds = picker.flavorOptionIds
        val adjustCents = picker.adjustCents
        _state.update { it.copy(flavorPicker = null) }
        addDishWithFlavor(item, flavorText, optionIds, adjustCents)
    }

    private fun fetchFlavors(item: MenuItemUi) {
        val key = flavorKey(item.id)
        // begin returns false while this item's key is already running, so the duplicate request
        // is skipped.
        if (!inFlight.begin(key)) return
        val epoch = sessionEpoch
        _state.update { it.copy(flavorLoadingId = item.id) }
        viewModelScope.launch {
            try {
                val result = menuRepository.flavors(item.id)
                if (result is ApiResult.Ok) {
                    // A newer session has started; drop the stale answer.
                    if (epoch != sessionEpoch) return@launch
                    val groups = result.value
                        .map { it.toUi() }
                        .filter { it.options.isNotEmpty() }
                    // An empty list is cached too, so later taps on an item without flavors add it
                    // through openFlavorsOrAdd without another request.
                    flavorCache[item.id] = groups
                    if (groups.isEmpty()) {
                        _state.update { it.copy(flavorPicker = null, flavorLoadingId = null) }
                        addDishWithFlavor(item, "")
                    } else {
                        // Example: an earlier selection of group "size" with {L, XL}, where the
                        // new groups offer only L, keeps {L}. A group whose chosen options are all
                        // gone is dropped from the selections.
                        _state.update { current ->
                            val old = current.flavorPicker?.takeIf { it.item.id == item.id }
                            // Keep earlier selections of the same item only where the option still exists.
                            val kept = old?.selections.orEmpty()
                                .mapValues { (groupId, ids) ->
                                    ids.filter { optionId ->
                                        groups.firstOrNull { it.id == groupId }
                                            ?.options
                                            ?.any { it.id == optionId } == true
                                    }.toSet()
                                }
                                .filterValues { it.isNotEmpty() }
                            current.copy(
                                flavorPicker = FlavorPickerUi(item, groups, kept, loading = false, error = null),
                                flavorLoadingId = null,
                            )
                        }
                    }
                } else if (epoch == sessionEpoch) {
                    // On failure, the picker opens in an error state from which retryFlavors can
                    // fetch again. Nothing is cached, so a later tap also fetches again.
                    _state.update { current ->
                        current.copy(
                            flavorPicker = FlavorPickerUi(
                                item = item,
                                loading = false,
                                error = ErrorMapper.messageOf(result),
                            ),
                            flavorLoadingId = null,
                        )
                    }
                }
            } finally {
                // Runs on success, failure, the stale-epoch return and cancellation, so the key
                // cannot stay stuck.
                endInFlightIfCurrent(epoch, key)
            }
        }
    }

    /**
     * Cached groups always open with no selections; only a fetch keeps earlier choices.
     */
    private fun openFlavorsOrAdd(item: MenuItemUi, groups: List<FlavorGroupUi>) {
        if (groups.isEmpty()) {
            addDishWithFlavor(item, "")
            return
        }
        _state.update { current ->
            current.copy(flavorPicker = FlavorPickerUi(item, groups, emptyMap()))
        }
    }

    fun addDish(item: MenuItemUi) {
        addDishWithFlavor(item, "")
    }

    /**
     * Custom deals need a picker, while fixed deals go straight into the cart.
     */
    fun tapDeal(deal: DealUi) {
        if (_state.value.submitting) return
        if (deal.isCustom) {
            openDealPicker(deal)
        } else {
            addFixedDeal(deal)
        }
    }

    private fun addFixedDeal(deal: DealUi) {
        // update may run this lambda more than once under contention, so it only computes a new
        // state.
        _state.update { current ->
            current.copy(
                cart = addFixedDealToCart(current.cart, deal),
                // An unknown submit outcome stays visible; other errors clear on cart change.
                submitError = if (current.submitOutcomeUnknown) current.submitError else null,
                submitNotice = if (current.submitOutcomeUnknown) current.submitNotice else null,
            )
        }
    }

    /*
     * Holds the cashier screen state in one flow and drives the deal picker used to build a custom
     * deal for the cart. Opening or retrying the picker marks it loading and starts an asynchronous
     * fetch tagged with the current picker token and session epoch, so that isCurrentDealPicker can
     * tell whether a result still belongs to the open picker. Toggles change per-group selections
     * within each group's limit, and confirming turns the selections into cart lines and closes the
     * picker.
     */

    private fun openDealPicker(deal: DealUi) {
        // Only one picker can be open at a time, so a second open request is ignored until this
        // one is dismissed or confirmed.
        if (_state.value.dealPicker != null) return
        val epoch = sessionEpoch
        // A fresh token makes any fetch still running for an earlier picker fail the token check.
        val token = ++dealPickerToken
        _state.update {
            it.copy(
                dealPicker = DealPickerUi(deal = deal, loading = true),
            )
        }
        viewModelScope.launch { fetchDealPicker(deal, token, epoch) }
    }

    /** 重试加载配单明细（加载中时忽略）。 */
    fun retryDealPicker() {
        val target = _state.value.dealPicker ?: return
        if (target.loading) return
        val epoch = sessionEpoch
        val token = ++dealPickerToken
        _state.update {
            it.copy(
                dealPicker = it.dealPicker?.copy(
                    loading = true,
                    error = null,
                ),
            )
        }
        viewModelScope.launch { fetchDealPicker(target.deal, token, epoch) }
    }

    fun dismissDealPicker() {
        // Bumping the token makes a fetch still in flight for the closed picker stale, even if the
        // same deal is reopened later.
        dealPickerToken += 1
        _state.update { it.copy(dealPicker = null) }
    }

    fun toggleDealOption(groupId: String, menuItemId: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val picker = s.dealPicker ?: return@update s
            // 明细加载中或出错时忽略切换。
            if (picker.loading || picker.error != null) return@update s
            val group = picker.groups.find { it.id == groupId } ?: return@update s
            if (group.options.none { it.menuItemId == menuItemId }) return@update s
            val current = picker.selectedIds(groupId)
            val next = when {
                menuItemId in current -> current - menuItemId
                // With effectiveMax 2 and one item chosen the new item is added, but with two
                // already chosen the tap is ignored.
                current.size < group.effectiveMax -> current + menuItemId
                else -> return@update s // 已达上限，忽略
            }
            s.copy(
                dealPicker = picker.copy(
                    selections = picker.selections + (groupId to next),
                ),
            )
        }
    }

    fun confirmDealSelection() {
        val snapshot = _state.value
        if (snapshot.submitting) return
        val picker = snapshot.dealPicker ?: return
        if (!picker.canConfirm) return
        // Options keep group order, then option order within each group, not the order in which
        // they were tapped.
        val options = picker.groups.flatMap { group ->
            group.options.filter { option -> picker.isSelected(group.id, option.menuItemId) }
        }
        addCustomDeal(picker.deal, options)
        _state.update { it.copy(dealPicker = null) }
    }

    private fun addCustomDeal(deal: DealUi, options: List<DealGroupOptionUi>) {
        // Each added deal gets its own sequence number, so two identical deals still produce
        // distinct lines.
        val sequence = ++customDealSequence
        val chosenLines = customDealLines(deal, options, sequence)
        _state.update { s ->
            s.copy(
                cart = s.cart + chosenLines,
                submitError = if (s.submitOutcomeUnknown) s.submitError else null,
                submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null,
            )
        }
    }

    /**
     * A result counts only if the session, the token and the open deal's id all still match.
     */
    private fun isCurrentDealPicker(dealId: String, token: Int, epoch: Int): Boolean =
        epoch == sessionEpoch &&
            token == dealPickerToken &&
            _state.value.dealPicker?.deal?.id == dealId

    /*
     * Holds the cashier screen state and loads a meal deal's groups and their options into its deal
     * picker. fetchDealPicker fetches the groups, then each group's items one at a time, and names
     * every option through resolveDealOption. After each suspending call it re-checks
     * isCurrentDealPicker with the deal id, token and epoch, so a load that is no longer current never
     * writes to the picker. Failures reach the picker through setDealPickerError, which runs the same
     * check.
     */

    // Loads the groups of a meal deal and their options into the open deal picker.
    private suspend fun fetchDealPicker(deal: DealUi, pickerToken: Int, pickerEpoch: Int) {
        val groupsResult = menuRepository.customDealGroups(deal.id)
        // The picker may have been closed or reopened while the request was suspended, so the
        // result is dropped unless this load is still current.
        if (!isCurrentDealPicker(deal.id, pickerToken, pickerEpoch)) return
        when (groupsResult) {
            is ApiResult.Ok -> {
                val groups = mutableListOf<DealGroupUi>()
                for (group in groupsResult.value) {
                    val itemsResult = menuRepository.customDealGroupItems(group.id)
                    // If one group's items fail, the whole load stops with an error and none of
                    // the groups loaded so far are shown.
                    if (!isCurrentDealPicker(deal.id, pickerToken, pickerEpoch)) return
                    when (itemsResult) {
                        is ApiResult.Ok -> {
                            val options = itemsResult.value.map { item -> resolveDealOption(item) }
                                .distinctBy { option -> option.menuItemId }
                            groups.add(group.toUi(options))
                        }
                        else -> {
                            setDealPickerError(deal.id, pickerToken, pickerEpoch, ErrorMapper.messageOf(itemsResult))
                            return
                        }
                    }
                }
                if (!isCurrentDealPicker(deal.id, pickerToken, pickerEpoch)) return
                _state.update { current ->
                    val picker = current.dealPicker
                    // The state may have moved to another deal since the check above, in which
                    // case it is returned unchanged.
                    if (picker == null || picker.deal.id != deal.id) {
                        current
                    } else {
                        // Keep only selections that still match a loaded option.
                        val selections = picker.selections.mapValues { (groupId, chosen) ->
                            val availableIds = groups.find { it.id == groupId }?.options?.map { it.menuItemId }.orEmpty()
                            // Selections {g1: {a, b}} with g1 now offering only [a] become {g1:
                            // {a}}; if g1 is gone, no ids are available and filterValues removes
                            // the entry.
                            chosen.filter { it in availableIds }.toSet()
                        }.filterValues { it.isNotEmpty() }
                        current.copy(
                            dealPicker = picker.copy(groups = groups, selections = selections, loading = false, error = null),
                        )
                    }
                }
            }
            else -> {
                setDealPickerError(deal.id, pickerToken, pickerEpoch, ErrorMapper.messageOf(groupsResult))
            }
        }
    }

    private fun setDealPickerError(dealId: String, pickerToken: Int, pickerEpoch: Int, message: String) {
        if (!isCurrentDealPicker(dealId, pickerToken, pickerEpoch)) return
        _state.update { current ->
            val picker = current.dealPicker
            if (picker == null || picker.deal.id != dealId) current
            else current.copy(dealPicker = picker.copy(loading = false, error = message))
        }
    }

    /**
     * Takes the first name that is not blank from the item, the cache, the loaded menu items and
     * then the repository, and otherwise uses a fixed fallback label. Only names from the menu
     * list or the repository are cached, so a failed lookup is tried again next time.
     */
    private suspend fun resolveDealOption(item: CustomMealDealGroupItemDto): DealGroupOptionUi {
        val label = item.itemName.takeIf { it.isNotBlank() }
            ?: itemNameCache[item.menuItemId]
            ?: _state.value.menuItems.find { it.id == item.menuItemId }?.name?.takeIf { it.isNotBlank() }
                ?.also { itemNameCache[item.menuItemId] = it }
            ?: when (val result = menuRepository.itemName(item.menuItemId)) {
                is ApiResult.Ok -> result.value?.takeIf { it.isNotBlank() }
                else -> null
            }?.also { itemNameCache[item.menuItemId] = it }
            ?: "未知菜品"
        return DealGroupOptionUi(menuItemId = item.menuItemId, name = label)
    }

    /*
     * Holds the cashier cart in one state flow and changes it only inside atomic update calls, so each
     * edit reads and replaces one consistent snapshot. Cart lines are identified by a key built from
     * menu item, option ids and remark. Adding, re-remarking or setting a quantity first computes that
     * key, then either merges into the line that already has it or appends a new line, so keys stay
     * unique. Public edits are ignored while a submission is in flight, and deal child lines are never
     * edited directly.
     */

    /**
     * The key uses an empty remark, so repeated taps on the same item and options add to one line.
     * The cap prefers the item's current stock limit and falls back to the stored line's. A cap of
     * 0 blocks a new line, and a line already at its cap is left unchanged. A new line's price
     * includes the adjustment, so 1200 cents with adjustCents 300 gives 1500.
     */
    private fun addDishWithFlavor(item: MenuItemUi, flavorText: String, optionIds: List<String> = emptyList(), adjustCents: Long = 0L) {
        if (!item.available || _state.value.submitting) return
        val flavor = flavorText.trim()
        val key = cartKey(item.id, optionIds, "")
        _state.update { s ->
            val existing = s.cart.firstOrNull { it.lineId == key }
            val cap = item.stockLimit ?: existing?.stockLimit
            if (existing != null) {
                if (cap == null || existing.quantity < cap) {
                    val next = s.cart.map { line -> if (line.lineId == key) line.copy(quantity = line.quantity + 1) else line }
                    // A successful add clears the error and notice, but keeps them when the last
                    // submit outcome is unknown, so that warning stays visible.
                    s.copy(cart = next, submitError = if (s.submitOutcomeUnknown) s.submitError else null, submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null)
                } else s
            } else if (cap == null || cap >= 1) {
                val line = CartLine(
                    lineId = key,
                    menuItemId = item.id,
                    name = item.name,
                    unitPriceCents = item.priceCents + adjustCents,
                    quantity = 1,
                    stockLimit = cap,
                    flavorText = flavor,
                    flavorOptionIds = optionIds,
                    priceAdjustCents = adjustCents,
                )
                s.copy(cart = s.cart + line, submitError = if (s.submitOutcomeUnknown) s.submitError else null, submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null)
            } else {
                s
            }
        }
    }

    fun increment(lineId: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val line = s.cart.firstOrNull { it.lineId == lineId } ?: return@update s
            if (line.isDealChild) return@update s
            // A deal parent's new quantity goes to withDealQuantity with the whole cart, and no
            // stock cap is checked here.
            if (line.isDealParent) return@update s.copy(cart = withDealQuantity(s.cart, lineId, line.quantity + 1), submitNotice = null)
            val cap = line.stockLimit
            // At the cap nothing happens: with a limit of 3 and a quantity of 3, the tap is
            // ignored.
            if (cap != null && line.quantity >= cap) return@update s
            val next = s.cart.map { if (it.lineId == lineId) it.copy(quantity = it.quantity + 1) else it }
            s.copy(cart = next, submitNotice = null)
        }
    }

    fun decrement(lineId: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val line = s.cart.firstOrNull { it.lineId == lineId } ?: return@update s
            if (line.isDealChild) return@update s
            // The deal helper receives quantity minus one, which may be 0.
            if (line.isDealParent) return@update s.copy(cart = withDealQuantity(s.cart, lineId, line.quantity - 1))
            // A line at 1 or below is removed instead of being left at zero.
            val next = if (line.quantity <= 1) {
                s.cart.filter { it.lineId != lineId }
            } else {
                s.cart.map { if (it.lineId == lineId) it.copy(quantity = it.quantity - 1) else it }
            }
            s.copy(cart = next)
        }
    }

    /** Sets the remark on a cart line, merging into an existing line with the same (item,
     * options, remark) composite key instead of leaving two lines with the same key. */
    fun setRemark(lineId: String, text: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val line = s.cart.firstOrNull { it.lineId == lineId } ?: return@update s
            if (line.isDealChild) return@update s // deal children are not edited directly
            val trimmed = text.trim()
            // A remark that is unchanged after trimming returns the same state, so no re-keying
            // happens.
            if (trimmed == line.remark) return@update s
            if (line.isDealParent) {
                // A deal line keeps its line id; edit it in place.
                return@update s.copy(cart = s.cart.map { if (it.lineId == lineId) it.copy(remark = trimmed) else it })
            }
            // The remark is part of the key, so a new remark moves the line to a new key.
            val newKey = cartKey(line.menuItemId, line.flavorOptionIds, trimmed)
            val others = s.cart.filter { it.lineId != lineId }
            val collide = others.firstOrNull { it.lineId == newKey }
            // On a collision the quantities add. A line of 2 re-remarked to match a line of 3
            // leaves one line of 5, and the moved line disappears. Otherwise the re-keyed line
            // goes to the end of the cart.
            val next = if (collide != null) {
                others.map { if (it.lineId == newKey) it.copy(quantity = it.quantity + line.quantity) else it }
            } else {
                others + line.copy(lineId = newKey, remark = trimmed)
            }
            s.copy(cart = next)
        }
    }

    /** Sets the quantity (and remark) of the item's editable cart line. quantity<=0 removes
     * the line; the composite key merges it into a line with the same key. When the item has
     * no editable line but is already in the cart, nothing changes. */
    fun setDishQuantity(item: MenuItemUi, quantity: Int, remark: String) {
        if (_state.value.submitting) return
        // Setting zero or less still works for unavailable items, so they can be removed.
        if (quantity > 0 && !item.available) {
            return
        }
        val trimmed = remark.trim()
        _state.update { s ->
            val dealLine = s.editableLineOf(item.id)
            // When the item is in the cart but has no editable line, the state is returned
            // unchanged.
            if (dealLine == null && s.cart.any { it.menuItemId == item.id }) return@update s
            val options = dealLine?.flavorOptionIds ?: emptyList()
            val key = cartKey(item.id, options, trimmed)
            val cap = item.stockLimit
            // The quantity is clamped to the stock limit: asking for 5 with a cap of 3 gives 3.
            val qty = if (cap != null) quantity.coerceAtMost(cap) else quantity
            // The old editable line is removed first, so it can be re-added under its new key or
            // dropped.
            val base = if (dealLine != null) s.cart.filter { it.lineId != dealLine.lineId } else s.cart
            val next = when {
                // A quantity of zero or below removes the line.
                qty <= 0 -> base
                // The line keeps its options, price and adjustment. Only its key, quantity and
                // remark change, and a matching key absorbs the quantity.
                dealLine != null -> {
                    val collide = base.firstOrNull { it.lineId == key }
                    if (collide != null) {
                        base.map { if (it.lineId == key) it.copy(quantity = it.quantity + qty) else it }
                    } else {
                        base + dealLine.copy(
                            lineId = key,
                            quantity = qty,
                            remark = trimmed,
                            stockLimit = item.stockLimit ?: dealLine.stockLimit,
                        )
                    }
                }
                else -> {
                    // A fresh line has no flavor options and the item's base price.
                    base + CartLine(
                        lineId = key,
                        menuItemId = item.id,
                        name = item.name,
                        unitPriceCents = item.priceCents,
                        quantity = qty,
                        remark = trimmed,
                        stockLimit = item.stockLimit,
                    )
                }
            }
            s.copy(cart = next, submitError = if (s.submitOutcomeUnknown) s.submitError else null, submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null)
        }
    }

    /*
     * Submits the cart of the selected table as added dishes, and settles what happened when the
     * outcome is unclear. submitOrder validates a snapshot of the state, records the highest batchNo
     * of the known order, sets submitting and calls addItems in viewModelScope. A success clears the
     * cart, a state-machine rejection clears it and refreshes the order, and a network error goes to
     * resolveAmbiguousSubmit. That method refreshes the tables and the order detail, then asks
     * submittedLinesLanded whether the new lines really arrived. sessionEpoch drops late responses,
     * and the submitOutcomeUnknown lock blocks resubmitting until confirmUnknownSubmit clears it.
     */

    /**
     * 提交加菜。
     */
    fun submitOrder(orderScope: String = "") {
        // The checks use this one snapshot, while the coroutine reads _state.value again after the
        // await to detect a table switch.
        val s = _state.value
        if (s.submitting) return
        // While the outcome is unknown, a plain resubmit is refused; only confirmUnknownSubmit
        // clears the lock first.
        if (s.submitOutcomeUnknown) {
            _state.update { it.copy(submitError = UNKNOWN_SUBMIT_NOTICE) }
            return
        }
        // A blank argument falls back to the stored scope, so confirmUnknownSubmit, which passes
        // nothing, reuses the scope of the last submit.
        val scope = orderScope.ifBlank { s.orderScope }
        val table = s.selectedTable ?: run {
            _state.update { it.copy(submitError = "请先选择桌位") }
            return
        }
        if (s.cart.isEmpty()) {
            _state.update { it.copy(submitError = "请先选择菜品") }
            return
        }
        // The loaded order's id wins, then a non-blank currentOrderId of the table; null means
        // addItems is called without an order id.
        val existingOrderId = s.order?.id ?: table.currentOrderId?.takeIf { it.isNotBlank() }
        val submittedLines = s.cart
        // 提交前快照"已知占用订单"的最大 batchNo 基线:仅当提交结果未知(异常)时,
        // 回放能据此区分"本次提交的新 batch 是否已落地",避免误判成功。
        // 仅当基线订单属于同一 existingOrderId(s.order?.id == existingOrderId)时才采用,
        // 否则视为未知(baselineKnown=false),避免把不同订单的 batchNo 当成本次新增。
        val knownOrder = s.order
        // Example: the loaded order has id A equal to existingOrderId and lines in batches 1 to 3,
        // so baselineKnown is true and baselineMaxBatch is 3. With no matching order the baseline
        // is unknown and the max is 0.
        val baselineOrder = knownOrder?.takeIf {
            it.id == existingOrderId && it.lines.isNotEmpty()
        }
        val baselineKnown = baselineOrder != null
        val baselineMaxBatch = baselineOrder?.lines?.maxOfOrNull { it.batchNo } ?: 0
        val items = dealOrderInputs(submittedLines)
        // submitting is set before the launch, so a second tap hits the submitting check at the
        // top and returns.
        _state.update {
            it.copy(
                submitting = true,
                submitError = null,
                submitNotice = null,
                submitOutcomeUnknown = false,
                orderScope = scope
            )
        }
        // The epoch is captured now and compared after each await, so a reply from an older
        // session never writes state.
        val epoch = sessionEpoch
        viewModelScope.launch {
            try {
                submitOrderResult(existingOrderId, table, items, s, scope, epoch, baselineKnown, baselineMaxBatch, submittedLines)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Rethrown so that cancellation of viewModelScope stops the coroutine and is not
                // reported as a failed submit.
                throw e
            } catch (e: Exception) {
                if (epoch != sessionEpoch) return@launch
                // Any other exception also sets the unknown-outcome lock, so a new submit needs
                // confirmUnknownSubmit.
                _state.update { it.copy(submitting = false, submitError = "提交失败:${e.message ?: e.toString()}", submitOutcomeUnknown = true) }
            }
        }
    }

    /**
     * 提交结果未知的落点校验(不自动重试,由店员核对后手工再提交):
     * 1. 刷新桌位,拿最新 currentOrderId 与订单详情;
     * 2. 强校验:订单是否真正包含本次新提交的分项(batchNo > 提交前已知订单最大 batchNo,
     *    且按 menuItemId+remark+name 汇总的数量与本次提交全匹配)— 而非"订单存在"这一宽松条件;
     * 3. 落点已含本次新行 → 视为已落地、清空购物车,不二次提交;
     * 4. 未落地 → 保留购物车、解除提交态,标记结果未知,不自动二次提交。
     */
    suspend fun resolveAmbiguousSubmit(
        table: TableUi,
        existingOrderId: String?,
        baselineKnown: Boolean,
        baselineMaxBatch: Int,
        submittedLines: List<CartLine>,
        epoch: Int
    ) {
        // A newer session has started, so this check is dropped without touching state.
        if (epoch != sessionEpoch) return
        // 若用户已切走桌位,不动新桌状态(避免 state 错位)
        if (_state.value.selectedTableId != table.id) {
            _state.update {
                it.copy(submitting = false)
            }
            return
        }
        // 1) 刷新桌位以取最新 currentOrderId
        val tRes = repository.list()
        // If the table refresh failed, tables is null and the order to check falls back to
        // existingOrderId.
        val tables = (tRes as? ApiResult.Ok)?.value
        val refreshedTableOrderId = tables?.firstOrNull { it.id == table.id }
            ?.currentOrderId
            ?.takeIf { it.isNotBlank() }
        if (epoch != sessionEpoch) return
        // 落点订单 id 优先用刷新结果;为空则沿用提交前的 existingOrderId
        val orderIdToCheck = refreshedTableOrderId ?: existingOrderId
        val verifiedOrder = orderIdToCheck?.let { id ->
            when (val oRes = orderRepository.detail(id)) {
                is ApiResult.Ok -> oRes.value
                else -> null
            }
        }
        // The epoch and table are checked again because both network calls suspended.
        if (epoch != sessionEpoch) return
        if (_state.value.selectedTableId != table.id) {
            _state.update {
                it.copy(submitting = false)
            }
            return
        }
        // 刷新桌位列表
        if (tables != null) {
            onLoaded(tables)
        }
        // 2) 强校验:落点订单的最新 batchNo 是否高于提交前已知最大 batchNo 且行可匹配本次提交
        val landed = verifiedOrder?.let {
            // The null-safe call with == true turns a missing order into not landed.
            submittedLinesLanded(it, refreshedTableOrderId, existingOrderId, baselineKnown, baselineMaxBatch, submittedLines)
        } == true
        // Landed: the verified order is shown and the cart cleared, with no second submit.
        if (landed && verifiedOrder != null) {
            // 已落地:刷新展示,清空购物车与提交态
            _state.update {
                it.copy(
                    submitting = false,
                    cart = emptyList(),
                    submitOutcomeUnknown = false,
                    order = verifiedOrder.toUi(),
                    orderError = null,
                    submitNotice = UNKNOWN_SUBMIT_REFRESHED_NOTICE,
                    submitError = null
                )
            }
            reloadMenuItems()
        } else {
            // 未落地:保留购物车,解除提交态,由店员手工"重新提交"或操作(不自动二次提交)
            _state.update {
                // Not landed or unprovable: the cart stays and the lock stays on. If the detail
                // call failed, the previous order is kept.
                it.copy(
                    submitting = false,
                    submitOutcomeUnknown = true,
                    submitError = UNKNOWN_SUBMIT_NOTICE,
                    submitNotice = null,
                    order = verifiedOrder?.toUi() ?: it.order,
                    orderError = if (verifiedOrder == null) it.orderError else null
                )
            }
        }
    }

    /**
     * 店员核对落点后确认:解除结果未知锁并重新提交。
     */
    fun confirmUnknownSubmit() {
        // Does nothing unless the lock is set.
        if (!_state.value.submitOutcomeUnknown) return
        _state.update {
            it.copy(submitOutcomeUnknown = false, submitError = null)
        }
        // Runs with the same cart and the stored scope, because the unknown path never cleared
        // either.
        submitOrder()
    }

    /**
     * 强校验:落点订单是否真正包含"本次新提交的 OrderItemDto 分项"。
     *
     * 判定落地 = 仅当 baselineKnown=true(提交前已存在同一份订单)时,落点订单中 batchNo > 提交前已知最大 batchNo
     * 的分项,按 menuItemId+remark+name 汇总的数量与本次提交行完全一致。
     * 不把「订单存在」作为落地条件:baselineKnown=false 时无法区分已落地与未落地,
     * 一律按「未知/未落地」处理。
     */
    private fun submittedLinesLanded(
        verified: OrderDto,
        refreshedTableOrderId: String?,
        existingOrderId: String?,
        baselineKnown: Boolean,
        baselineMaxBatch: Int,
        submittedLines: List<CartLine>
    ): Boolean {
        // 无法界定「提交前已知订单」:一律按未落地处理
        if (!baselineKnown || existingOrderId == null) return false
        // 刷新后的落点订单必须是"提交前的同一份订单"(id 对齐),否则按未落地处理
        if (refreshedTableOrderId == null || refreshedTableOrderId != existingOrderId) return false
        // Besides the table's refreshed id, the fetched order itself must be the same order that
        // was known before submitting.
        if (verified.id != existingOrderId) return false
        val lines = verified.items.orEmpty()
        // Only lines with a positive quantity and a batchNo above the baseline count as new.
        // Example: with baseline 3, lines in batch 4 count and lines in batch 3 do not.
        val newBatch = lines.filter { it.quantity > 0 && it.batchNo > baselineMaxBatch }
        if (newBatch.isEmpty()) return false
        // 按 menuItemId+remark+name 汇总的数量须与落点新增分项一致
        val expected = dtoLineCounts(newBatch)
        val submitted = submittedLines.groupBy { lineKey(it.menuItemId, it.remark, it.name) }
            .mapValues { (_, v) -> v.sumOf { l -> l.quantity } }
        // Map equality needs the same keys and totals. Example: the new lines are item X with
        // quantity 1 twice, giving {X:2}, and the cart holds one X line with quantity 2, also
        // {X:2}, so the lines landed. An extra or missing key fails.
        return expected == submitted
    }

    /*
     * Holds the cashier screen state in one StateFlow: a table list built from fetched DTOs, plus the
     * order detail for the selected table. Table results arrive through onLoaded or onFailed. onLoaded
     * rebuilds the TableUi values with tablesFrom and prunes stale selections, and recomputeDurations
     * reruns the same build on the cached DTOs with a fresh clock. Order detail always goes through
     * loadOrder. There, an incrementing token lets only the newest request write its result, while
     * refreshOrderFor and retryOrder just choose which order id to load.
     */

    /** 按 lineKey 聚合各行总份数（只计数量 > 0 的行）。 */
    private fun dtoLineCounts(items: List<OrderItemDto>): Map<String, Int> =
        items.filter { it.quantity > 0 }
            .groupBy { lineKey(it.menuItemId, it.remark, it.itemName) }
            .mapValues { (_, v) -> v.sumOf { it.quantity } }

    /** 行键：优先非空白的 menuItemId，否则用菜名，再拼上备注。 */
    private fun lineKey(menuItemId: String?, remark: String?, name: String?): String =
        (menuItemId?.takeIf { it.isNotBlank() } ?: name) +
            "\u0000" + remark

    /**
     * 刷新当前选中台的订单：该台有订单则重拉详情；
     * 无订单则清掉已打开的订单视图。
     */
    fun refreshOrderFor(tableId: String) {
        val cur = _state.value
        if (cur.selectedTableId != tableId) return // 没选中 → 不拉
        val table = cur.tables.firstOrNull { it.id == tableId } ?: return
        val orderId = table.currentOrderId
        if (orderId == null) {
            // 该台没订单 → 清掉已打开的订单视图
            if (cur.order != null || cur.orderLoading || cur.orderError != null) {
                // Bumping the token here invalidates any detail request still in flight, so a late
                // reply cannot reopen an order on a table that now has none.
                orderLoadToken++
                _state.update {
                    it.copy(order = null, orderLoading = false, orderError = null)
                }
            }
            return
        }
        loadOrder(orderId)
    }

    fun loadOrder(orderId: String) {
        // Example: loading order A takes token 1, then loading B takes token 2; when A's reply
        // arrives, 1 != 2, so it is discarded.
        val token = ++orderLoadToken
        // The previously shown order is kept while loading; only the loading and error flags
        // change until a result lands.
        _state.update { it.copy(orderLoading = true, orderError = null) }
        viewModelScope.launch {
            val result = orderRepository.detail(orderId)
            // 过期请求（期间又发起了新的加载）直接丢弃
            if (token != orderLoadToken) return@launch
            if (result is ApiResult.Ok) {
                _state.update { it.copy(order = result.value.toUi(), orderLoading = false, orderError = null) }
            } else {
                _state.update {
                    it.copy(orderLoading = false, orderError = ErrorMapper.messageOf(result))
                }
            }
        }
    }

    /** 订单加载失败后重试：重拉当前订单或选中台的订单详情。 */
    fun retryOrder() {
        val cur = _state.value
        // The open order's id is preferred over the selected table's current order; a null or
        // blank id means nothing is reloaded.
        val orderId = cur.order?.id ?: _state.value.selectedTable?.currentOrderId
        if (orderId != null && orderId.isNotBlank()) loadOrder(orderId)
    }

    private fun onLoaded(dtos: List<TableDto>) {
        lastDtos = dtos
        val tables = tablesFrom(dtos, now())
        // 同步修剪多选集：只保留仍可选的桌。
        val validIds = selectableForGroup(tables).map { it.id }.toSet()
        _state.update { st ->
            st.copy(
                tables = tables,
                selectedTableId = st.selectedTableId?.takeIf { id -> tables.any { it.id == id } },
                selectedTableIds = st.selectedTableIds.filterTo(mutableSetOf()) { it in validIds },
                loading = false,
                error = null,
                loaded = true,
            )
        }
    }

    private fun onFailed(message: String?) {
        // loaded is set even on failure, and the previous tables stay in place.
        _state.update { it.copy(loading = false, error = message, loaded = true) }
    }

    /** 按当前时刻重算桌列表（占桌时长等时间派生字段）。 */
    private fun recomputeDurations() {
        // Before the first successful load there are no DTOs, so the list is left as it is.
        if (lastDtos.isEmpty()) return
        val tables = tablesFrom(lastDtos, now())
        _state.update { it.copy(tables = tables) }
    }

    /**
     * 组装桌列表：先映射 DTO → TableUi，再把每个非临时桌的 tempCount
     * 设为 parentTableId 指向它的子台数量。
     */
    private fun tablesFrom(dtos: List<TableDto>, nowMillis: Long): List<TableUi> {
        val base = dtos.map { TableUi.from(it, nowMillis, it.toOrderSummary()) }
        // Example: two tables whose parentTableId is "T1" make T1's tempCount 2, and a
        // non-temporary table with no children gets 0.
        val parentCounts = base
            .filter { it.parentTableId != null }
            .groupingBy { it.parentTableId }
            .eachCount()
        return base.map { tbl ->
            if (tbl.isTemporary) return@map tbl
            val children = parentCounts[tbl.id] ?: 0
            tbl.copy(tempCount = children)
        }
    }

    companion object {
        /** 到点/耗时重算间隔。 */
        const val DURATION_TICK_MILLIS = 60_000L

        /** 桌台容量与就餐人数的取值范围及默认值。 */
        const val MIN_TABLE_CAPACITY = 1
        const val MAX_TABLE_CAPACITY = 25
        const val DEFAULT_TABLE_CAPACITY = 2
        const val MAX_GUEST_COUNT = 50

        const val UNKNOWN_SUBMIT_NOTICE = "结果未知，请核对后再提交"
        const val UNKNOWN_SUBMIT_REFRESHED_NOTICE = "上次提交结果未知，已刷新订单，请核对"
        const val ORDER_CHANGED_NOTICE = "本桌订单已变更，菜已加入新单，请核对"
        const val CANCEL_NOTICE = "撤台成功"

        const val GROUP_CANCELLED_NOTICE = "联台组已撤台"
        const val GROUP_PRIMARY_REMOVE_MESSAGE = "主桌不能移出联台组"
        const val GROUP_MIN_TABLES_MESSAGE = "请至少选择 2 张空闲桌台"
        const val GROUP_TABLE_NOT_ADDABLE_MESSAGE = "请选择空闲且未加入其他联台组的桌台"
        const val GROUP_DISSOLVED_NOTICE = "已解除联台"
        const val GROUP_DISSOLVE_WITH_ITEMS_MESSAGE = "联台组还有未结菜品，请先结账或整组撤台"
    }
}
