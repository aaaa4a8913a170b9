/*
 * Submits the cart of the selected table as added dishes, and settles what happened when the
 * outcome is unclear. submitOrder validates a snapshot of the state, records the highest batchNo
 * of the known order, sets submitting and calls addItems in viewModelScope. A success clears the
 * cart, a state-machine rejection clears it and refreshes the order, and a network error goes to
 * resolveAmbiguousSubmit. That method refreshes the tables and the order detail, then asks
 * submittedLinesLanded whether the new lines really arrived. sessionEpoch drops late responses,
 * and the submitOutcomeUnknown lock blocks resubmitting until confirmUnknownSubmit clears it.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.OrderDto
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.TableRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 收银 ViewModel:桌位、订单详情与加菜提交。
 */
class CashierViewModel : ViewModel() {
    /**
     * Single UI state, always written through update with copy, so each write changes only the
     * named fields and keeps the rest of the state.
     */
    internal val _state = MutableStateFlow(CashierUiState())

    private val repository: TableRepository = TableRepository

    internal val orderRepository: OrderRepository = OrderRepository

    /**
     * 会话代际:在途异步在写入 _state 前校验"发起时代际仍是当前代际"才落地,
     * 旧会话的迟到响应一律丢弃。
     */
    internal var sessionEpoch = 0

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
            _state.update { it.copy(submitError = "结果未知，请核对后再提交") }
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
                submitSuccess = null,
                submitOutcomeUnknown = false,
                orderScope = scope
            )
        }
        // The epoch is captured now and compared after each await, so a reply from an older
        // session never writes state.
        val epoch = sessionEpoch
        viewModelScope.launch {
            try {
                when (val r = repository.addItems(
                    orderId = existingOrderId,
                    tableId = table.id,
                    tableName = table.name,
                    scope = scope,
                    items = items,
                    guestNum = table.guests
                )) {
                    is ApiResult.Ok -> {
                        if (epoch != sessionEpoch) return@launch
                        // The user switched tables while the request was running, so the cart is
                        // kept and the staff member is asked to handle it by hand.
                        if (_state.value.selectedTableId != table.id) {
                            // 已切换桌位:不清空购物车,提示店员手工处理
                            _state.update { it.copy(submitting = false, submitError = "桌位已被占用，请手工处理") }
                            return@launch
                        }
                        _state.update { it.copy(submitting = false, cart = emptyList(), orderRemarks = emptyList(), remarkModalOpen = false, submitSuccess = "已加菜") }
                        // Loads by the id the server returned, which covers a newly created order
                        // when existingOrderId was null.
                        loadOrder(r.value.id)
                        reloadMenuItems()
                    }
                    is ApiResult.Err -> {
                        if (epoch != sessionEpoch) return@launch
                        if (_state.value.selectedTableId != table.id) {
                            // 已切换桌位:不清空购物车,提示店员手工处理
                            _state.update { it.copy(submitting = false, submitError = "桌位已被占用，请手工处理") }
                            return@launch
                        }
                        // Any 409 status, or ORDER_STATUS_INVALID, lands here and clears the cart
                        // so the whole table is re-entered after the refresh.
                        if (r.status == "409" || r.errCode == "ORDER_STATUS_INVALID") {
                            // 状态机拒绝:提示刷新后整桌重新提交。
                            _state.update { it.copy(submitting = false, submitError = "订单状态不允许加菜，已刷新，请核对后整桌重新下单", cart = emptyList(), showCart = false, remarkModalOpen = false, submitOutcomeUnknown = false) }
                            reloadMenuItems()
                            loadOrder(existingOrderId ?: table.currentOrderId)
                        } else if (r.status == "409" || r.errCode == "TABLE_OCCUPIED") {
                            // 当前桌已被占用:不清空购物车,提示店员手工处理
                            _state.update { it.copy(submitting = false, submitError = "桌位已被占用，请手工处理") }
                        } else if (r.errCode == "NETWORK") {
                            // 结果未知:可能已落地。刷新落点并按「订单是否真正含本次新提交行分项」判定已落地/存疑。
                            _state.update { it.copy(submitting = false, submitError = "结果未知，正在核对…", submitOutcomeUnknown = true) }
                            // A network error may still have reached the server, so the cart stays
                            // until the refreshed order proves the lines landed.
                            resolveAmbiguousSubmit(
                                table = table,
                                existingOrderId = existingOrderId,
                                baselineKnown = baselineKnown,
                                baselineMaxBatch = baselineMaxBatch,
                                submittedLines = submittedLines,
                                epoch = epoch
                            )
                        } else {
                            _state.update { it.copy(submitting = false, submitError = "提交失败:${r.errMsg}") }
                        }
                    }
                }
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
                    submitSuccess = "上次提交结果未知，已刷新订单，请核对",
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
                    submitError = "结果未知，请核对后再提交",
                    submitSuccess = null,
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

}
