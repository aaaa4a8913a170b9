/*
 * Holds the cashier screen state in one StateFlow: a table list built from fetched DTOs, plus the
 * order detail for the selected table. Table results arrive through onLoaded or onFailed. onLoaded
 * rebuilds the TableUi values with tablesFrom and prunes stale selections, and recomputeDurations
 * reruns the same build on the cached DTOs with a fresh clock. Order detail always goes through
 * loadOrder. There, an incrementing token lets only the newest request write its result, while
 * refreshOrderFor and retryOrder just choose which order id to load.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.ui.tables.selectableForGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel(
    private val repository: TableRepository,
    private val orderRepository: OrderRepository,
    private val now: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val _state = MutableStateFlow(CashierUiState())

    // Every new load, and every clear in refreshOrderFor, bumps this counter, so a coroutine
    // holding an older token drops its response.
    private var orderLoadToken: Int = 0
    /** 上次拉到的桌列表；重算时间派生字段（占桌时长）时复用。 */
    private var lastDtos: List<TableDto> = emptyList()

    /** 按 lineKey 聚合各行总份数（只计数量 > 0 的行）。 */
    private fun dtoLineCounts(items: List<cn.obnetix.merchant.data.OrderItemDto>): Map<String, Int> =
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
                isLoading = false,
                loadError = null,
                loaded = true,
            )
        }
    }

    private fun onFailed(message: String?) {
        // loaded is set even on failure, and the previous tables stay in place.
        _state.update { it.copy(isLoading = false, loadError = message, loaded = true) }
    }

    /** 按当前时刻重算桌列表（占桌时长等时间派生字段）。 */
    private fun recomputeDurations() {
        // Before the first successful load there are no DTOs, so the list is left as it is.
        if (lastDtos.isEmpty()) return
        val tables = tablesFrom(lastDtos, now())
        _state.update { it.copy(tables = tables) }
    }

    /**
     * 组装桌列表：先映射 DTO → TableUi，再把每个非临时桌的 occupiedPaying
     * 设为 parentTableId 指向它的子台数量。
     */
    private fun tablesFrom(dtos: List<TableDto>, nowMillis: Long): List<TableUi> {
        val base = dtos.map { TableUi.from(it, nowMillis, it.toOrderSummary()) }
        // Example: two tables whose parentTableId is "T1" make T1's occupiedPaying 2, and a
        // non-temporary table with no children gets 0.
        val parentCounts = base
            .filter { it.parentTableId != null }
            .groupingBy { it.parentTableId }
            .eachCount()
        return base.map { tbl ->
            if (tbl.isTemporary) return@map tbl
            val children = parentCounts[tbl.id] ?: 0
            tbl.copy(occupiedPaying = children)
        }
    }

    companion object
}
