/*
 * Drives the cashier's table transfer sheet as one immutable state held in a StateFlow. Each
 * public action copies that state and does nothing while the sheet is absent or a submit is
 * running. Lock toggling is optimistic: it writes the new lock flag first, then either confirms it
 * into the table list or rolls it back. Dish loading is guarded twice, by an InFlight key and by
 * the captured session epoch, and move quantities are clamped to each item's maximum.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.TableDishDto
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.data.TableTransferRepository
import cn.obnetix.merchant.data.movableSheetDishes
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel(
    private val repository: TableRepository,
    private val transferRepository: TableTransferRepository,
    private val inFlight: InFlight,
) : ViewModel() {

    /**
     * Only this class writes _state; the UI observes the read-only state.
     */
    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state.asStateFlow()

    // 会话纪元：异步结果回写前与之比较，纪元已变的结果丢弃
    private var sessionEpoch = 0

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
                            actionNotice = if (nextLocked) "已锁台：顾客扫码暂不可点餐" else "已解锁：顾客可正常扫码点餐",
                        )
                    }
                }
                is ApiResult.Err -> {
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
        _state.update { it.copy(transferSheet = it.transferSheet?.copy(loadingDishes = true, dishesError = null)) }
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
                            loadingDishes = false,
                            dishes = movableSheetDishes(result.value).map(TableDishDto::toUi),
                            dishesError = null,
                            moveQuantities = emptyMap(),
                        ))
                    } else it
                }
            }
            is ApiResult.Err -> if (epoch == sessionEpoch) {
                _state.update {
                    val current = it.transferSheet
                    if (current != null && current.sourceTableId == tableId) {
                        // On failure the dish list is emptied, but moveQuantities are left as they
                        // were.
                        it.copy(transferSheet = current.copy(
                            loadingDishes = false,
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

}
