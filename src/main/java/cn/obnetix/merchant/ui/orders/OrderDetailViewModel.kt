/*
 * Drives the order detail screen: it loads the order when constructed and exposes the order,
 * loading, error, notice and discount-scheme fields through one StateFlow that the UI observes.
 * Every write action (reprints, returns, discounts, closing) goes through launchWrite, which
 * allows one write at a time, marks the busy action, records a notice or an error, and then calls
 * load again so the order matches the server. Each load is tagged with a counter so that only the
 * newest response is applied. Discount schemes are fetched separately, on demand.
 */
package cn.obnetix.merchant.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.ReturnItemBody
import cn.obnetix.merchant.data.TerminalRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 订单详情 VM:补打、退菜、折扣、平账。
 *
 * 写操作完成后重拉详情刷新单据与行。
 */
class OrderDetailViewModel(
    private val orderId: String,
    private val repository: OrderQueryRepository,
    private val terminalRepository: TerminalRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(OrderDetailUiState(orderId = orderId))
    val state: StateFlow<OrderDetailUiState> = _state.asStateFlow()
    private val inFlight = InFlight()
    /**
     * Incremented by every load; a response whose token no longer matches is dropped, so a slow
     * earlier request cannot overwrite a newer one.
     */
    private var loadToken = 0

    init { load() }

    /** 拉/重拉当前订单详情。 */
    fun load() {
        val token = ++loadToken
        // The loading flag is true only while no order has been shown yet, so a refresh after a
        // write keeps the current order on screen.
        _state.update { it.copy(loading = it.order == null, loadError = null) }
        viewModelScope.launch {
            val result = repository.detail(orderId)
            // Example: load A takes token 1 and load B takes token 2; when A's response arrives, 1
            // != 2, so A's result is ignored whenever it comes back.
            if (token != loadToken) return@launch
            when (result) {
                is ApiResult.Ok ->
                    _state.update { it.copy(order = toUi(result.value), loading = false, loadError = null) }
                else -> _state.update {
                    // On failure the previously loaded order is kept, and only the error message
                    // is set.
                    it.copy(loading = false, loadError = ErrorMapper.messageOf(result))
                }
            }
        }
    }

    fun retry() = load()
    fun dismissActionError() { _state.update { it.copy(actionError = null) } }
    fun dismissNotice() { _state.update { it.copy(notice = null) } }

    // ---- 动作 ----

    /** 重打厨房小票。 */
    fun reprintKitchenTicket() = launchWrite(OrderAction.ReprintKitchen) {
        repository.reprintKitchenTicket(orderId)
    }

    /** 经当前终端补打顾客小票。 */
    fun reprintReceipt() = launchWrite(OrderAction.ReprintReceipt) {
        // The receipt request is made inside withTerminal, using the terminal id that it passes to
        // the block.
        terminalRepository.withTerminal { terminalId ->
            repository.printReceipt(orderId, terminalId)
        }
    }

    /** 补打排队票。 */
    fun reprintQueueTicket() = launchWrite(OrderAction.ReprintQueueTicket) {
        terminalRepository.withTerminal { terminalId ->
            repository.printQueueTicket(orderId, terminalId)
        }
    }

    /** 补打某次退菜单(不重复退)。 */
    fun printReturnSlip(returnNo: String) = launchWrite(OrderAction.PrintReturnSlip) {
        repository.printReturnSlip(orderId, returnNo)
    }

    /** 确认退菜:按数量退指定行。 */
    fun returnDishes(lines: List<ReturnLineRequest>, reason: String) =
        launchWrite(
            action = OrderAction.Return,
            noticeOnSuccess = { result ->
                // 只在退菜成功时调用:若退菜单打印失败,提示可在"退菜记录"里补打。
                val print = result?.print
                if (print != null && !print.ok) {
                    "退菜成功（退菜单打印失败：${print.error.ifBlank { "未知原因" }}，可在退菜记录里补打）"
                } else {
                    OrderAction.Return.doneNotice
                }
            },
        ) {
            // Each requested line becomes a ReturnItemBody of its item id and quantity, and one
            // reason is sent for the whole return.
            repository.returnDishes(orderId, lines.map { ReturnItemBody(it.orderItemId, it.quantity) }, reason)
        }

    /** 拉可用折扣方案(惰性)。 */
    fun loadSchemes() {
        // Returns early while a fetch is already running, so repeated calls start only one
        // request.
        if (_state.value.schemesLoading) return
        _state.update { it.copy(schemesLoading = true, schemesError = null) }
        viewModelScope.launch {
            when (val result = repository.schemes()) {
                is ApiResult.Ok -> _state.update {
                    // Only active schemes are kept and converted for the UI, so an all-inactive
                    // result gives an empty list with no error.
                    it.copy(
                        schemes = result.value.filter { s -> s.isActive }.map { s -> s.toUi() },
                        schemesLoading = false,
                        schemesError = null,
                    )
                }
                else -> _state.update {
                    it.copy(schemesLoading = false, schemesError = ErrorMapper.messageOf(result))
                }
            }
        }
    }

    /** 应用一个折扣方案。 */
    fun applyDiscount(schemeId: String) = launchWrite(OrderAction.Discount) {
        repository.applyDiscount(orderId, schemeId)
    }

    /** 移除当前折扣。 */
    fun removeDiscount() = launchWrite(OrderAction.RemoveDiscount) {
        repository.removeDiscount(orderId)
    }

    /** 关闭(平账)。 */
    fun close() = launchWrite(OrderAction.Close) {
        repository.close(orderId)
    }

    /**
     * 写操作统一:去抖 → 置 [OrderAction] 转圈 → 成功刷 notice(默认 [OrderAction.doneNotice],
     * [noticeOnSuccess] 可按返回值定制) / 失败置 actionError → 重拉详情。
     */
    private fun <T> launchWrite(
        action: OrderAction,
        noticeOnSuccess: (T?) -> String = { action.doneNotice },
        block: suspend () -> ApiResult<T>,
    ) {
        // All writes share one key, so while any write is running, every other write call returns
        // without touching state.
        if (!inFlight.begin(KEY_WRITE)) return
        // Clearing notice and actionError here keeps a message from an earlier action from showing
        // during the new one.
        _state.update { it.copy(action = action, actionError = null, notice = null) }
        viewModelScope.launch {
            try {
            when (val result = block()) {
                is ApiResult.Ok ->
                    _state.update { it.copy(action = null, actionError = null, notice = noticeOnSuccess(result.value)) }
                else ->
                    _state.update { it.copy(action = null, actionError = ErrorMapper.messageOf(result)) }
            }
            // The order is reloaded after both success and failure; because load launches its own
            // coroutine, the write key is released before the refreshed order arrives.
            load()
            } finally {
            // Released in finally, so an exception or cancellation inside the block cannot leave
            // every later write blocked.
            inFlight.end(KEY_WRITE)
            }
        }
    }

    private companion object {
        const val KEY_WRITE = "order-detail-write"
    }
}
