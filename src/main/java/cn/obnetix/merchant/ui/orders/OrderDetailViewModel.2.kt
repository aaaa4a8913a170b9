/*
 * Turns order-detail DTOs into screen models and builds the payment breakdown rows for the detail
 * screen. toUi copies the DTO fields and converts amounts to cents with toCentsOrZero. It formats
 * times with BeijingTime and works out the refundable amount and the cash-leg flag from the
 * payment fields. Items and return batches are mapped by their own private toUi. moneyRows then
 * reads the finished OrderDetailUi. Discount rates stored in basis points become "折" text through
 * formatRate.
 */
package cn.obnetix.merchant.ui.orders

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
    // offline is always false here, and only the returned text and tone are kept.
    val s = orderStatusDisplay(status, payStatus, offline = false)
    // 关账时间只取 closedAt
    val closed = closedAt?.let { BeijingTime.displayIso(it) }.orEmpty()
    return OrderDetailUi(
        id = id,
        displayNo = orderNo.ifBlank { id.takeLast(6) },
        groupTable = !groupId.isNullOrBlank() && billingScope == "table",
        banquet = !banquetEventId.isNullOrBlank(),
        banquetHead = !groupId.isNullOrBlank() && billingScope == "table",
        tableNumber = tableNumber.ifBlank { "—" },
        orderType = orderType,
        queueNumber = queueNumber,
        status = status,
        statusText = s.text,
        statusTone = s.tone,
        payStatus = payStatus,
        payTypeText = payTypeText(payType.orEmpty()),
        payTime = payTime?.let { BeijingTime.displayIso(it) }.orEmpty(),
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
        refundedAmountCents = refundedAmountCents,
        refundableCents = refundableCentsOf(this),
        refundStatus = refundStatus,
        refundReason = refundReason,
        createdTime = BeijingTime.displayIso(createdAt),
        closedTime = closed,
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
    totalAmountCents = totalAmount.toCentsOrZero(),
    createdAt = BeijingTime.displayIso(createdAt),
    items = items.map { item ->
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
