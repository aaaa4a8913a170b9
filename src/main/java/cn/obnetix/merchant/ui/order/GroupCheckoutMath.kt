/*
 * Cent arithmetic for group checkout: parses yuan text into cents, then splits a bill into the
 * after-concession amount, the deposit applied and the amount still to collect.
 */
package cn.obnetix.merchant.ui.order

import java.math.RoundingMode

object GroupCheckoutMath {
    fun centsFromYuan(text: String): Long {
        // Unparseable or negative input yields 0. For example, "12.345" becomes 1234.5 and rounds
        // half-up to 1235.
        val value = text.trim().toBigDecimalOrNull() ?: return 0
        if (value.signum() < 0) return 0
        return value.movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong()
    }

    fun amounts(
        grossCents: Long,
        concessionCents: Long,
        depositAvailableCents: Long,
        applyDeposit: Boolean,
    ): Triple<Long, Long, Long> {
        // For example, gross 10000, concession 2000 and an applied deposit of 5000 give (8000,
        // 5000, 3000). Because of minOf, the deposit never exceeds the after-concession amount.
        val afterConcession = (grossCents - concessionCents).coerceAtLeast(0)
        val deposit = if (applyDeposit) minOf(depositAvailableCents, afterConcession) else 0L
        val collect = (afterConcession - deposit).coerceAtLeast(0)
        return Triple(afterConcession, deposit, collect)
    }
}
