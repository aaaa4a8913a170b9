/*
 * Sends cart lines either to an existing order or as a new order, and applies the reply only if
 * the session epoch still matches. On success, it fills the still-selected table's order, clears
 * the cart and reloads data. On network or parse failure, the server may still have stored the
 * order, so resolution is delegated. A conflict (409) means the order's state refused the dishes:
 * the cart is cleared and the order reloaded. Any other API error ends submitting with a message.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.OrderItemInputDto
import kotlinx.coroutines.flow.update

internal suspend fun CashierViewModel.submitOrderResult(
    existingOrderId: String?,
    table: TableUi,
    items: List<OrderItemInputDto>,
    current: CashierUiState,
    effectiveScope: String,
    epoch: Int,
    baselineKnown: Boolean,
    baselineMaxBatch: Int,
    submittedLines: List<CartLine>,
) {
    // A non-null existingOrderId routes to addItems and null routes to placeOrder; both send the
    // same guest count and scope.
    val r = if (existingOrderId != null) {
        orderRepository.addItems(table.id, items, current.guestCount, effectiveScope)
    } else {
        orderRepository.placeOrder(table.id, items, current.guestCount, effectiveScope)
    }
    // ⚠️ 先验：慢响应已被会话失效/清空吞掉，丢弃
    if (epoch != sessionEpoch) return@submitOrderResult
    when (r) {
        is ApiResult.Ok -> {
            val order = r.value
            // 加菜/下单期间用户切走桌（selectedTableId 已非本桌）时，不把新单回填到
            // 已切走的桌、不清空其购物车，只丢弃点单结果。
            if (_state.value.selectedTableId != table.id) {
                // 仅结束提交中状态
                _state.update { it.copy(submitting = false) }
                return@submitOrderResult
            }
            // 若原本有单却落到了“新建单”（existingOrderId 非空 但新 orderId 与之不同）=> 视为本桌订单变更：
            // 正常清空购物车（菜已入新单，请核对），并弹提示。
            val replacedSilently = existingOrderId != null && order.id != existingOrderId
            // 成功落单：清购物车 + 提示（若替换了新单），刷新桌态刷订单
            _state.update {
                it.copy(
                    order = order.toUi(),
                    orderError = null,
                    cart = emptyList(),
                    submitting = false,
                    submitError = null,
                    submitNotice = if (replacedSilently) CashierViewModel.ORDER_CHANGED_NOTICE else null,
                    submitOutcomeUnknown = false,
                )
            }
            refresh()
            // Loads the order by the id the server returned, which can differ from
            // existingOrderId.
            loadOrder(order.id)
            reloadMenuItems()   // 刷菜单售罄/停售
        }
        // 网络/解析：若服务端其实已落单（含“抢第二单拿回已有单”的多人并发），仍须重拉同步
        is ApiResult.Network, is ApiResult.Parse -> {
            // 结果未知:可能已落地。刷新落点并按「订单是否真正含本次新提交行分项」判定已落地/存疑。
            _state.update { it.copy(submitting = false, submitError = "结果未知，正在核对…", submitOutcomeUnknown = true) }
            // The baseline and the submitted lines go to resolveAmbiguousSubmit with the same
            // epoch.
            resolveAmbiguousSubmit(table, existingOrderId, baselineKnown, baselineMaxBatch, submittedLines, epoch)
        }
        is ApiResult.ApiError -> {
            if (_state.value.selectedTableId != table.id) {
                _state.update { it.copy(submitting = false) }
                return@submitOrderResult
            }
            // Any 409 lands here and clears the cart so the whole table is re-entered after the
            // refresh.
            if (r.http == 409 || r.code == ApiCode.CONFLICT) {
                // 状态机拒绝:提示刷新后整桌重新提交。
                _state.update { it.copy(submitting = false, submitError = "订单状态不允许加菜，已刷新，请核对后整桌重新下单", cart = emptyList(), submitOutcomeUnknown = false) }
                reloadMenuItems()
                (existingOrderId ?: table.currentOrderId)?.let { loadOrder(it) }
            } else {
                _state.update { it.copy(submitting = false, submitError = ErrorMapper.messageOf(r)) }
            }
        }
    }
}
