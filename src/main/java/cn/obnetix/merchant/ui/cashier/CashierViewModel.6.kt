/*
 * Holds the cashier screen state in one StateFlow of CashierUiState and changes it through table
 * selection, guest-count edits and table transfer or merge submissions. A transfer first marks its
 * sheet as submitting and then runs the request in viewModelScope. On failure, the backend message
 * goes into the sheet. On success, the sheet closes, the tables are refreshed, and the source
 * table's order is cleared or reloaded. sessionEpoch is read before a request and checked again
 * when it returns. orderLoadToken is incremented whenever the selected order context is switched
 * away or cleared.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TransferResultDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel : ViewModel() {
    private val repository = TableRepository()
    private val orderRepository = OrderRepository()
    private var orderLoadToken = 0
    private var sessionEpoch = 0
    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state

    private fun submitTransfer(
        sourceTableId: String,
        successNotice: (TransferResultDto) -> String,
        request: suspend () -> ApiResult<TransferResultDto>
    ) {
        // If no sheet is open for sourceTableId, the update returns the state unchanged, so a
        // stale call never marks another table's sheet as submitting.
        _state.update { s ->
            val sheet = s.transferSheet?.takeIf { it.sourceTableId == sourceTableId } ?: return@update s
            s.copy(transferSheet = sheet.copy(submitting = true, submitError = null))
        }
        // This is read before launching so that finishTransfer can drop a success that returns
        // after the epoch has moved.
        val epoch = sessionEpoch
        viewModelScope.launch {
            when (val result = request()) {
                is ApiResult.Ok -> finishTransfer(sourceTableId, result.value.sourceClosed, successNotice(result.value), epoch)
                else -> failTransfer(sourceTableId, result)
            }
        }
    }

    /** 转菜失败：保留抽屉并把后端 message 写入抽屉内联错误区，收银员不必重新打开。 */
    private fun failTransfer(sourceTableId: String, result: ApiResult<*>) {
        val message = ErrorMapper.messageOf(result)
        _state.update { s ->
            val sheet = s.transferSheet?.takeIf { it.sourceTableId == sourceTableId } ?: return@update s
            s.copy(
                transferSheet = sheet.copy(
                    submitting = false,
                    submitError = message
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
    private fun moveNoticeText(result: TransferResultDto): String {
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
                orderLoadError = null,
                cart = if (switching) emptyList() else s.cart,
                pendingCapacity = capacity.coerceIn(1, 25),
                guestCount = capacity.coerceIn(1, 25),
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
    fun setGuestCount(count: Int) = _state.update { it.copy(guestCount = count.coerceIn(1, 50)) }

    fun updateGuestCount(count: Int) {
        val capped = count.coerceIn(1, 50)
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

}
