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
import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.DiscountSchemeDto
import cn.obnetix.merchant.data.OrderDetailDto
import cn.obnetix.merchant.data.OrderItemDto
import cn.obnetix.merchant.data.ReturnBatchDto
import cn.obnetix.merchant.data.toCentsOrZero
import java.math.BigDecimal
import java.math.RoundingMode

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
                    _state.update { it.copy(order = result.value.toUi(), loading = false, loadError = null) }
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

/**
 * 付款明细行。
 * 合计（已支付且有抹零时为 应收）→ 折扣/券/积分抵扣 → (已支付+抹零 时)抹零/实收，否则 应付。
 */
internal fun moneyRows(order: OrderDetailUi): List<MoneyRow> = buildList {
    // The settled layout applies only when payment succeeded and a positive round-off exists. It
    // swaps the first label to 应收 and ends with 抹零 plus 实收 instead of 应付.
    val settled = order.payStatus == "success" && order.roundOffCents > 0
    add(MoneyRow(if (settled) "应收" else "合计", order.totalCents, true))
    // Deductions of zero or less are skipped, and shown ones are stored as negative cents, so a
    // 300-cent discount appears as -300.
    if (order.discountCents > 0) add(MoneyRow(discountLabel(order), -order.discountCents))
    if (order.couponCents > 0) add(MoneyRow(couponLabel(order), -order.couponCents))
    if (order.pointsCents > 0) add(MoneyRow("积分抵扣", -order.pointsCents))
    if (settled) {
        add(MoneyRow("抹零", -order.roundOffCents))
        add(MoneyRow("实收", order.paidCents, true))
    } else {
        add(MoneyRow("应付", order.payableCents, true))
    }
}

internal fun discountLabel(order: OrderDetailUi): String {
    // Blank parts are dropped, so name "会员" with rate "8.5折" gives "折扣（会员 8.5折）", and two blanks
    // give plain "折扣".
    val parts = listOf(order.discountName, order.discountRateText).filter { it.isNotBlank() }
    return if (parts.isEmpty()) "折扣" else "折扣（${parts.joinToString(" ")}）"
}

internal fun couponLabel(order: OrderDetailUi): String =
    if (order.couponName.isBlank()) "券" else "券（${order.couponName}）"

internal fun OrderDetailDto.toUi(): OrderDetailUi {
    // checkoutRequested is always false here, and only the returned text and tone are kept.
    val s = orderStatusDisplay(status, payStatus, checkoutRequested = false)
    // 关账时间只取 closedAt
    val closed = closedAt?.let { BeijingTime.displayIso(it) }.orEmpty()
    return OrderDetailUi(
        id = id,
        orderNo = orderNo.ifBlank { id.takeLast(6) },
        isGrouped = !groupId.isNullOrBlank() && billingScope == "table",
        isBanquet = !banquetEventId.isNullOrBlank(),
        inOpenGroup = !groupId.isNullOrBlank(),
        tableLabel = tableNumber.ifBlank { "—" },
        orderType = orderType,
        queueNumber = queueNumber,
        status = status,
        statusText = s.text,
        tone = s.tone,
        payStatus = payStatus,
        payTypeText = payTypeText(payType.orEmpty()),
        payTimeText = payTime?.let { BeijingTime.displayIso(it) }.orEmpty(),
        totalCents = totalAmount.toCentsOrZero(),
        roundOffCents = roundOffAmount.toCentsOrZero(),
        payableCents = payableAmount.toCentsOrZero(),
        discountCents = discountAmount.toCentsOrZero(),
        discountName = discountName,
        discountRateText = if (discountRateBp > 0) formatRate(discountRateBp) else "",
        discountOperatorName = discountOperatorName,
        couponCents = couponDiscountCents,
        couponName = couponName,
        pointsCents = pointsDiscountCents,
        paidCents = paidAmount.toCentsOrZero(),
        wechatPaidCents = wechatPaidCents,
        balancePaidCents = balancePaidCents,
        hasCashLeg = hasCashLegOf(this),
        refundedCents = refundedAmountCents,
        refundableCents = refundableCentsOf(this),
        refundStatus = refundStatus,
        refundReason = refundReason,
        createdText = BeijingTime.displayIso(createdAt),
        closedText = closed,
        items = items?.map { it.toUi() }.orEmpty(),
        returns = returns?.map { it.toUi() }.orEmpty(),
    )
}

/** 可退金额：支付成功时为实付（无则取合计）减去已退金额，否则为 0。 */
internal fun refundableCentsOf(order: OrderDetailDto): Long {
    if (order.payStatus != "success") return 0L
    // The paid snapshot wins when positive, otherwise the converted total is used. For example,
    // 5000 paid minus 1200 refunded leaves 3800, and over-refunds clamp to 0.
    val snapshotTotal = order.payAmountCents.takeIf { it > 0L } ?: order.totalAmount.toCentsOrZero()
    return (snapshotTotal - order.refundedAmountCents).coerceAtLeast(0L)
}

/** 实付里是否含"现结"段：支付成功、没有交易号，且余额支付少于实付总额。 */
internal fun hasCashLegOf(order: OrderDetailDto): Boolean {
    if (order.payStatus != "success") return false
    // Any transaction id means the payment is treated as having no cash leg.
    if (!order.transactionId.isNullOrBlank()) return false
    val total = order.payAmountCents.takeIf { it > 0L } ?: order.totalAmount.toCentsOrZero()
    // With a 5000 total, a balance payment of 3000 gives true and a balance payment of 5000 gives
    // false.
    return order.balancePaidCents < total
}

private fun OrderItemDto.toUi(): OrderItemUi = OrderItemUi(
    id = id,
    name = itemName.ifBlank { "—" },
    quantity = quantity,
    returnedQuantity = returnedQuantity,
    unitPriceCents = unitPrice.toCentsOrZero(),
    totalCents = totalPrice.toCentsOrZero().takeIf { it > 0 }
        ?: (unitPrice.toCentsOrZero() * quantity),
    remark = remark,
)

private fun ReturnBatchDto.toUi(): OrderReturnBatchUi = OrderReturnBatchUi(
    returnNo = returnNo,
    reason = reason,
    operatorName = operatorName,
    totalCents = totalAmount.toCentsOrZero(),
    createdText = BeijingTime.displayIso(createdAt),
    lines = items.map { item ->
        val unit = item.unit.takeIf { it.isNotBlank() }?.let { " / $it" }.orEmpty()
        "${item.itemName} ×${item.quantity}$unit"
    },
)

private fun DiscountSchemeDto.toUi(): DiscountSchemeUi = DiscountSchemeUi(
    id = id,
    name = name.ifBlank { "未命名方案" },
    rateText = formatRate(rateBp),
    staffEnabled = staffEnabled,
)

/** 支付方式中文文案（不把英文码直接展示给用户）。 */
internal fun payTypeText(payType: String): String = when (payType) {
    "cash" -> "现金"
    "balance" -> "余额"
    "wechat" -> "微信"
    "third_party" -> "第三方"
    "" -> ""
    else -> payType
}

internal fun formatRate(rateBp: Int): String {
    // Basis points divided by 100 and rounded half-up to one decimal: 850 gives 8.5, and 855 gives
    // 8.6.
    val rate = BigDecimal.valueOf(rateBp.toLong())
        .movePointLeft(2)
        .setScale(1, RoundingMode.HALF_UP)
    // Whole rates drop the ".0", so 800 gives "8" and 1000 gives "10" rather than an exponent
    // form.
    val text = if (rate.stripTrailingZeros().scale() <= 0) rate.setScale(0, RoundingMode.HALF_UP).toPlainString() else rate.toPlainString()
    return "${text}折"
}

fun centsText(cents: Long): String = Money.format(cents)
