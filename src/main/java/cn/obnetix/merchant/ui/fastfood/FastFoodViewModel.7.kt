/*
 * Keeps the fast-food screen state in one MutableStateFlow and changes it only through update, so
 * each change copies the previous state. Cart edits and checkout are ignored while an order
 * creation is running. Checkout moves the step from Menu to Checkout only when the order is
 * created. An API error leaves checkout open for a retry, but a network or parse failure sets
 * createOutcomeUnknown, which blocks checkout until acknowledgeUnknownCreate clears it. The
 * today-count load allows only one request at a time, guarded by statsInFlight.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.ui.cashier.dealOrderInputs
import cn.obnetix.merchant.ui.cashier.withDealQuantity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * View model for the fast-food screen: cart changes, the guest count,
 * today's order count and checkout.
 */
class FastFoodViewModel(
    private val orders: OrderRepository,
    private val stats: StatsRepository,
    initial: FastFoodUiState = FastFoodUiState()
) : ViewModel() {
    private val _state = MutableStateFlow(initial)
    /**
     * Lives outside the state flow; it is set before launch and cleared in finally, so any
     * outcome, even an exception, lets the next load start.
     */
    private var statsInFlight = false

    fun decrement(lineId: String) {
        // Cart edits are ignored while creating is true.
        if (_state.value.creating) return
        _state.update {
            val line = it.cart.find { l -> l.lineId == lineId } ?: return@update it
            if (line.isDealChild) return@update it // 仅父行可调
            // The whole cart goes to withDealQuantity so the group changes as one unit; a parent
            // at quantity 1 passes 0 here, and what happens then is up to withDealQuantity.
            if (line.isDealParent) {
                // 套餐组作单元：整组数量 -1
                val newQty = line.quantity - 1
                it.copy(cart = withDealQuantity(it.cart, lineId, newQty))
            } else {
                // A plain line at quantity 3 becomes 2, while a line at 1 or less is removed.
                val newCart = if (line.quantity <= 1) it.cart.filterNot { l -> l.lineId == lineId }
                else it.cart.map { l -> if (l.lineId == lineId) l.copy(quantity = l.quantity - 1) else l }
                it.copy(cart = newCart)
            }
        }
    }

    fun loadTodayOrderCount() {
        // 重入守护：丢弃同时在飞的重复请求
        if (statsInFlight) return
        statsInFlight = true
        _state.update { it.copy(loadingOrderCount = true) }
        viewModelScope.launch {
            try {
                when (val r = stats.todayOrderCount()) {
                    is ApiResult.Ok -> _state.update { it.copy(todayOrderCount = r.value, loadingOrderCount = false) }
                    else -> _state.update { it.copy(loadingOrderCount = false) }
                }
            } finally {
                statsInFlight = false
            }
        }
    }

    fun setGuestCount(count: Int) {
        // Clamped to 1..50, so 0 becomes 1 and 80 becomes 50.
        _state.update { it.copy(guestCount = count.coerceIn(1, 50)) }
    }

    fun startCheckout() {
        val st = _state.value
        // Repeated taps during creation, or calls outside the Menu step, do nothing.
        if (st.creating || st.step != FastFoodStep.Menu) return
        // 下单结果未知：不允许再下单，只能去订单列表核对
        if (st.createOutcomeUnknown) {
            _state.update {
                it.copy(errorMessage = "下单结果未知，请到订单列表核对未付款单")
            }
            return
        }
        if (st.cart.isEmpty()) {
            _state.update { it.copy(errorMessage = "请先选择菜品") }
            return
        }
        // 上一张未付款单还在（orderId 未清）：拦住，不再下新单
        if (st.orderId != null) {
            _state.update { it.copy(errorMessage = "上一张未付款快餐单还没关掉，请先点「重试关单」") }
            return
        }
        // 购物车转下单明细
        val inputs = dealOrderInputs(st.cart)
        // creating is set before launch, so a second startCheckout returns at the guard above.
        _state.update { it.copy(creating = true, errorMessage = null, pendingCreationId = null) }
        viewModelScope.launch {
            // guestCount comes from the snapshot st, so a change made during the request does not
            // affect this order.
            val result = orders.placeQueueOrder(inputs, st.guestCount)
            when (result) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        creating = false, orderId = result.value.id, errorMessage = null,
                        createOutcomeUnknown = false, pendingCreationId = null, step = FastFoodStep.Checkout
                    )
                }
                // 确定未下单 → 可重试
                is ApiResult.ApiError -> _state.update {
                    it.copy(creating = false, errorMessage = ErrorMapper.messageOf(result))
                }
                // 结果未知（单可能已建）→ 锁死下单，提示去订单列表核对
                is ApiResult.Network, is ApiResult.Parse -> _state.update {
                    it.copy(
                        creating = false, createOutcomeUnknown = true,
                        errorMessage = "下单结果未知，请到订单列表核对未付款单"
                    )
                }
            }
        }
    }

    fun acknowledgeUnknownCreate() {
        // Clears only the flag and the message; orderId and the cart stay as they are.
        if (!_state.value.createOutcomeUnknown) return
        _state.update {
            it.copy(createOutcomeUnknown = false, errorMessage = null)
        }
    }

}
