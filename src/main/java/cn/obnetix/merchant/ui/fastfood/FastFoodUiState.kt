/*
 * Holds one immutable snapshot of the fast-food ordering screen, covering the menu, cart, deals,
 * sold-out and editor dialogs, order creation, and the result page with print outcomes and
 * reprinting. Being a data class, each change produces a new instance through copy. The computed
 * properties derive filtered menu items, cart totals, checkout gating and print summaries, so they
 * always reflect the fields of the same snapshot.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.ui.cashier.CartLine
import cn.obnetix.merchant.ui.cashier.DealPickerUi
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.FlavorPickerUi
import cn.obnetix.merchant.ui.cashier.MenuCategoryUi
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.common.PinyinSearch

/**
 * 快餐模式 UI 状态。
 */
data class FastFoodUiState(
    // 菜单
    val categories: List<MenuCategoryUi> = emptyList(),
    val items: List<MenuItemUi> = emptyList(),
    val selectedCategoryId: String? = null,
    val menuSearch: String = "",
    val menuLoading: Boolean = false,
    val menuLoaded: Boolean = false,
    val menuError: String? = null,

    // 购物车
    val cart: List<CartLine> = emptyList(),
    val guestCount: Int = 1,
    /** 赠饮费开关（默认关）。 */
    val teaFeeEnabled: Boolean = false,
    /** 赠饮费金额（分）。 */
    val teaFeeCents: Int = 0,
    val flavorPicker: FlavorPickerUi? = null,
    val flavorLoadingId: String? = null,

    // 套餐
    val deals: List<DealUi> = emptyList(),
    val dealsLoading: Boolean = false,
    val dealsLoaded: Boolean = false,
    val dealsError: String? = null,
    val dealsSelected: Boolean = false,
    val dealPicker: DealPickerUi? = null,
    val editor: FastFoodDishEditorUi? = null,
    val soldOutInFlight: Boolean = false,
    val soldOutError: String? = null,
    /** 当日订单数。 */
    val todayOrderCount: Long = 0,
    val todayCountLoading: Boolean = false,

    // 阶段 + 落单
    val step: FastFoodStep = FastFoodStep.Menu,
    val orderId: String? = null,
    val creating: Boolean = false,
    val createError: String? = null,
    val createOutcomeUnknown: Boolean = false,
    val cancelError: String? = null,
    val closingOrder: Boolean = false,

    // 结果
    /** 号票号。 */
    val queueNumber: String = "",
    val queueNumberLoading: Boolean = false,
    val queueNumberError: String? = null,
    val paidCents: Long = 0,
    val paidEstimated: Boolean = false,
    /** 结账票打印结果。 */
    val receiptResult: PrintResultDto? = null,
    /** 号票打印结果。 */
    val ticketResult: PrintResultDto? = null,
    val countdownSeconds: Int = 0,

    /** 补打号票状态。 */
    val reprinting: Boolean = false,
    val reprintError: String? = null,
    val reprintNotice: String? = null,
) {
    val visibleItems: List<MenuItemUi>
        get() {
            // The search keyword is trimmed, so a search of only spaces shows every item.
            // Otherwise item names are matched through PinyinSearch.default.
            val keyword = menuSearch.trim()
            return if (keyword.isEmpty()) items else items.filter {
                PinyinSearch.default.matches(it.name, keyword)
            }
        }
    val hasDeals: Boolean get() = deals.isNotEmpty()
    // Deal child lines are skipped, so a deal counts once through its parent line. For example, a
    // parent with quantity 1 and two children with quantity 1 each gives a count of 1.
    val cartCount: Int get() = cart.filterNot { it.isDealChild }.sumOf { it.quantity }
    /** 茶位费合计：开启时按人数收，购物车为空时不收。 */
    val teaFeeTotalCents: Long get() = if (teaFeeEnabled && cart.isNotEmpty()) teaFeeCents.toLong() * guestCount else 0L
    // Unlike cartCount, the total sums every line, deal children included, as unit price times
    // quantity, plus the tea fee.
    val cartTotalCents: Long get() = cart.sumOf { it.unitPriceCents * it.quantity } + teaFeeTotalCents

    /** 异常单/落单在途时禁止把购物车交给结算。 */
    val canStartCheckout: Boolean
        get() = cart.isNotEmpty() && !creating && !closingOrder &&
            !createOutcomeUnknown && orderId == null && step == FastFoodStep.Menu

    // This is true only when printing was requested and failed. A null result, or a print that was
    // never requested, yields false.
    val ticketFailed: Boolean get() = ticketResult?.let { it.requested && !it.ok } == true
    // Failure, a null result and no request all produce the same "not printed" text. The queue
    // number is added only when it is non-blank after trimming.
    val ticketSummary: String get() = when {
        ticketResult?.requested == true && ticketResult?.ok == true ->
            queueNumber.trim().takeIf { it.isNotEmpty() }?.let { "号票 $it 已打印" } ?: "号票已打印"
        else -> "号票未打印"
    }

    // Unlike the ticket summary, this keeps "not requested" separate from a failed print.
    val receiptSummary: String get() = when {
        receiptResult?.requested == true -> if (receiptResult?.ok == true) "结账票已打印" else "结账票未打印"
        else -> "结账票未请求"
    }

    // A reprint needs the Done step, no reprint already running, and a non-blank order id.
    val canReprintTicket: Boolean get() = step == FastFoodStep.Done && !reprinting && !orderId.isNullOrBlank()

    /**
     * 号票号：有号时直接显示，拉取中显示占位，否则显示「—」。
     */
    val queueNumberLabel: String get() = when {
        // A number made only of whitespace counts as missing, so the label falls through to the
        // loading text or the dash.
        queueNumber.isNotBlank() -> queueNumber
        queueNumberLoading -> "读取号票号…"
        else -> "—"
    }
}
