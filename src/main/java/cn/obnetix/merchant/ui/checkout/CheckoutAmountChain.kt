/*
 * Builds the label/value rows that show each price adjustment applied at checkout, read from
 * CheckoutUiState in a fixed order (whole-order discount, coupon, points, rounding) and capped at
 * AMOUNT_CHAIN_MAX_LINES.
 */
package cn.obnetix.merchant.ui.checkout

import cn.obnetix.merchant.core.Money

internal const val AMOUNT_CHAIN_MAX_LINES = 4

internal fun amountChainLines(state: CheckoutUiState): List<AmountChainLine> {
    val lines = mutableListOf<AmountChainLine>()
    // A row appears when either an amount or a name is set, so a named discount with zero cents
    // still shows the applied-without-amount value.
    if (state.discountCents > 0L || state.discountName.isNotBlank()) {
        val name = state.discountName.takeIf { it.isNotBlank() }
        val label = if (name != null) "整单折扣（$name）" else "整单折扣"
        val value = if (state.discountCents > 0L) {
            "已让利 ${Money.format(state.discountCents)}"
        } else "已应用"
        lines += AmountChainLine(label, value)
    }
    if (state.couponName.isNotBlank() || state.couponDiscountCents > 0L) {
        val name = state.couponName.takeIf { it.isNotBlank() }
        val label = if (name != null) "券（$name）" else "券"
        val value = if (state.couponDiscountCents > 0L) {
            "已抵 ${Money.format(state.couponDiscountCents)}"
        } else "已使用"
        lines += AmountChainLine(label, value)
    }
    if (state.pointsDiscountCents > 0L) {
        lines += AmountChainLine("积分抵现", "已抵 ${Money.format(state.pointsDiscountCents)}")
    }
    // Any mode other than NONE adds a row even when roundOffCents is zero, with the mode's label
    // in the title.
    if (state.roundMode != CheckoutRoundMode.NONE) {
        val label = "抹零（${state.roundMode.label}）"
        val value = if (state.roundOffCents > 0L) "已抹 ${Money.format(state.roundOffCents)}" else "本档无零头"
        lines += AmountChainLine(label, value)
    }
    while (lines.size > AMOUNT_CHAIN_MAX_LINES) lines.removeAt(lines.lastIndex)
    return lines
}
