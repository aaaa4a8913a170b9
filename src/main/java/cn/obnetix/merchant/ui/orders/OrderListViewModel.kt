/*
 * Loads orders for the selected tab into a StateFlow and reprints receipts through the terminal
 * repository. Every load increments a token, and only the newest request's result is written to
 * state. Switching tabs clears the items and reloads. Search only changes the filter text that the
 * state applies. Refresh and reprint are gated by InFlight keys, which are released in finally
 * blocks even when a call fails.
 */
package cn.obnetix.merchant.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.OrderListItemDto
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.data.toCentsOrZero

/**
 * 订单列表：按所选 Tab 拉取订单。
 * 搜索仅做客户端过滤。
 */
class OrderListViewModel(
    private val repository: OrderQueryRepository,
    private val terminalRepository: TerminalRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(OrderListUiState())
    val state: StateFlow<OrderListUiState> = _state.asStateFlow()
    private val inFlight = InFlight()
    private val receiptInFlight = InFlight()
    /**
     * Each load captures the incremented value. A response is applied only if no later load has
     * started since.
     */
    private var loadToken = 0

    init {
        load()
    }

    fun onTab(tab: OrderTab) {
        if (_state.value.tab == tab) return
        // Clears the old tab's rows so they do not appear while the new tab loads.
        _state.update { it.copy(tab = tab, items = emptyList()) }
        load()
    }

    fun onSearch(query: String) = _state.update { it.copy(search = query) }

    fun refresh() = load(true)

    fun reprintReceipt(orderId: String) {
        // The key carries the order id, so each order has its own reprint key.
        val key = "$KEY_REPRINT_RECEIPT$orderId"
        if (!receiptInFlight.begin(key)) return
        viewModelScope.launch {
            try {
                val result = terminalRepository.withTerminal { terminalId ->
                    repository.printReceipt(orderId, terminalId)
                }
                // Success shows a fixed message. Any other result shows the mapped error text.
                _state.update { it.copy(notice = if (result is ApiResult.Ok) "结账票已发送" else ErrorMapper.messageOf(result)) }
                // After a successful print the list reloads without the refresh guard.
                if (result is ApiResult.Ok) load()
            } finally {
                receiptInFlight.end(key)
            }
        }
    }

    fun dismissNotice() = _state.update { it.copy(notice = null) }

    fun showNotice(message: String) = _state.update { it.copy(notice = message) }

    private fun load(guardRefresh: Boolean = false) {
        // Only refresh() passes true. Loads from init, tab switches and reprints are never skipped
        // here.
        if (guardRefresh && !inFlight.begin(KEY_REFRESH)) return
        val token = ++loadToken
        val tab = _state.value.tab
        _state.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            try {
                when (val r = repository.list(tab.status)) {
                    is ApiResult.Ok -> {
                        // Example: a load on token 1 is followed by a tab switch that starts token
                        // 2. Token 1's result then no longer matches and is dropped.
                        if (token != loadToken) return@launch
                        _state.update {
                            it.copy(
                                items = r.value.map(OrderListItemDto::toRowUi),
                                loading = false,
                                error = null,
                                loaded = true,
                            )
                        }
                    }
                    else -> if (token == loadToken) _state.update {
                        it.copy(loading = false, error = ErrorMapper.messageOf(r), loaded = true)
                    }
                }
            } finally {
                // The key is ended only when this load began it, so unguarded loads never release
                // a refresh that is still running.
                if (guardRefresh) inFlight.end(KEY_REFRESH)
            }
        }
    }

    private companion object {
        const val KEY_REFRESH = "order-list-refresh"
        const val KEY_REPRINT_RECEIPT = "order-list-reprint-receipt:"
    }
}

const val ORDER_TYPE_QUEUE = "queue"
const val PAY_PENDING = "pending"
const val PAY_SUCCESS = "success"
const val REFUND_FAILED = "failed"
const val REFUND_PENDING = "pending"
const val REFUND_SUCCESS = "success"
const val STATUS_CANCELED = "canceled"
const val STATUS_CANCELLED = "cancelled"
const val STATUS_CLOSED = "closed"
const val STATUS_DINING = "dining"
const val STATUS_PAID = "paid"
const val STATUS_SETTLING = "settling"

fun orderStatusDisplay(
    status: String,
    payStatus: String,
    checkoutRequested: Boolean,
): OrderStatusDisplay =
    when {
        status == STATUS_CANCELLED || status == STATUS_CANCELED -> OrderStatusDisplay("已取消", OrderTone.Muted)
        status == STATUS_SETTLING -> OrderStatusDisplay("待结账", OrderTone.Pending)
        // Branch order matters here because cancellation is checked first. A dining order with
        // payment pending and checkout requested reads like a settling order: (dining, pending,
        // true) gives Pending, while (dining, success, true) falls through to Active.
        status == STATUS_DINING && payStatus == PAY_PENDING && checkoutRequested ->
            OrderStatusDisplay("待结账", OrderTone.Pending)
        status == STATUS_CLOSED && payStatus == PAY_SUCCESS -> OrderStatusDisplay("已完成", OrderTone.Done)
        status == STATUS_CLOSED -> OrderStatusDisplay("已关闭（未收款）", OrderTone.Muted)
        status == STATUS_DINING -> OrderStatusDisplay("就餐中", OrderTone.Active)
        status == STATUS_PAID -> OrderStatusDisplay("已支付", OrderTone.Done)
        else -> OrderStatusDisplay("未知", OrderTone.Muted)
    }

fun OrderListItemDto.toRowUi(): OrderRowUi {
    val display =
        orderStatusDisplay(
            status = status,
            payStatus = payStatus,
            checkoutRequested = !checkoutRequestedAt.isNullOrBlank(),
        )
    // A blank orderNo falls back to the last six characters of id, so "A1B2C3D4" shows as
    // "B2C3D4".
    return OrderRowUi(
        id = id,
        orderNo = orderNo.ifBlank { id.takeLast(6) },
        tableLabel = tableNumber.ifBlank { "—" },
        amountCents = totalAmount.toCentsOrZero(),
        status = status,
        statusText = display.text,
        tone = display.tone,
        refunded = refundStatus == REFUND_SUCCESS,
        discounted = discountAmount.toCentsOrZero() > 0,
        itemsCount = itemsCount,
        createdText = BeijingTime.displayIso(createdAt),
        checkoutRequestedText = checkoutRequestedAt?.let(BeijingTime::displayIso).orEmpty(),
        payStatus = payStatus,
        isGrouped = !groupId.isNullOrBlank(),
        isBanquet = !banquetEventId.isNullOrBlank(),
    )
}

fun orderStatusText(
    status: String,
    payStatus: String,
    checkoutRequested: Boolean,
): String = orderStatusDisplay(status, payStatus, checkoutRequested).text
