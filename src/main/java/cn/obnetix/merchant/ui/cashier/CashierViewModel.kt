/*
 * Keeps the cashier screen's table state in one StateFlow, loads tables from the repository and
 * starts a group refresh with each load. A background loop recomputes durations once per tick. Two
 * counters drop stale results: sessionEpoch is bumped by reset, and results from an older session
 * are thrown away; dataRevision is bumped by local changes such as checkout, and a load that began
 * before such a change is discarded and run again. The InFlight keys stop a second load of the
 * same kind while one is running.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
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

    internal val inFlight = InFlight()
    private val flavorCache = mutableMapOf<String, List<FlavorGroupUi>>()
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
        // Only cartLines changes; the rest of the order state is kept.
        _state.value = _state.value.copy(cartLines = emptyList())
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
        _state.update { it.copy(selectedArea = area) }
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
