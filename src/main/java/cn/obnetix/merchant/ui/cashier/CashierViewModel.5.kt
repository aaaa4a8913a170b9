/*
 * Runs the cashier screen's table-transfer sheet, which has three actions: moving dishes to
 * another table, merging tables and cancelling a table. All UI state lives in one CashierUiState
 * flow and is changed only through atomic update calls with copy. Each action first checks the
 * sheet's step, so a merge has to pass requestMerge before confirmMerge will accept it. The
 * submitting flag is set before a request starts, and while it is set every action and dismissal
 * is ignored. sessionEpoch is captured when a request starts, and a result that returns under a
 * different epoch is dropped.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.MoveDishItemBody
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

public class CashierViewModel(
    private val repository: TableRepository,
    /** 转菜/并台/撤台 API。 */
    private val transferRepository: TableTransferRepository,
) : ViewModel() {

    /**
     * The UI starts in the loading state, and every write below goes through update, so concurrent
     * changes are not lost.
     */
    private val _state = MutableStateFlow(CashierUiState(loading = true))

    /** 会话 epoch：异步请求发起时捕获，返回时 epoch 已变则丢弃结果。 */
    private var sessionEpoch = 0

    public val state: StateFlow<CashierUiState> = _state.asStateFlow()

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
                if (quantity > 0) MoveDishItemBody(itemId = dish.id, quantity = quantity) else null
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
        ) {
            transferRepository.moveDishes(
                sourceTableId = sheet.sourceTableId,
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
            successNotice = ::confirmMergeNotice,
        ) {
            transferRepository.merge(sourceTableId = sheet.sourceTableId, targetTableId = targetId)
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
                    notice = "撤台成功",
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
            current.copy(transferSheet = sheet.copy(transferError = message))
        }
    }

}
