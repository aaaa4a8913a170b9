/*
 * Pure checkout helpers: one rounds a payable amount down by mode, the other words the hint shown
 * after a failed print.
 */
package cn.obnetix.merchant.ui.checkout

import cn.obnetix.merchant.data.PrintResultDto

/**
 * Truncates toward zero, so 12345 becomes 12300 under YUAN and 12000 under TEN. Under TEN, 950
 * becomes 0, so the result is null.
 */
fun roundedPaidCents(payableCents: Long, mode: CheckoutRoundMode): Long? {
    if (payableCents <= 0) return null
    val paid = when (mode) {
        CheckoutRoundMode.NONE -> payableCents
        CheckoutRoundMode.YUAN -> payableCents / 100L * 100L
        CheckoutRoundMode.TEN -> payableCents / 1000L * 1000L
    }
    return paid.takeIf { it > 0L }
}

fun reprintHintFor(result: PrintResultDto?, label: String): String? {
    if (result == null || !result.requested || result.ok) return null
    val reason = result.error?.takeIf { it.isNotBlank() }
    return if (reason != null) "$label 未打印：$reason（可在订单详情补打）"
    else "$label 未打印（可在订单详情补打）"
}
