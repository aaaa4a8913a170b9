/*
 * Converts between integer cents and yuan text or doubles with BigDecimal, rounding half up to two
 * decimals.
 */
package cn.obnetix.merchant.core

import java.math.BigDecimal
import java.math.RoundingMode

/** 金额工具。以**分(整数)**为单位；仅在解析输入/展示时换算元。 */
object Money {

    /** 410 -> "¥4.10"；-100 -> "-¥1.00"。 */
    fun format(cents: Long): String {
        // abs() makes the sign appear only once, as "-¥": -100 gives "1.00", which becomes
        // "-¥1.00".
        val yuan = BigDecimal.valueOf(cents).abs().movePointLeft(2).setScale(2, RoundingMode.HALF_UP)
        val sign = if (cents < 0) "-¥" else "¥"
        return sign + yuan.toPlainString()
    }

    /** 解析"4.10"/"4" -> 410（分）。非法返回 null（已≤2位小数校验）。 */
    fun parseYuan(text: String): Long? {
        val t = text.trim()
        // Only unsigned digits with at most two decimals pass, so "-1", "1.234" and ".5" return
        // null.
        if (!t.matches(Regex("^\\d+(\\.\\d{1,2})?$"))) return null
        return runCatching {
            // longValueExact throws for values too large for Long, and runCatching turns that into
            // null.
            BigDecimal(t).movePointRight(2).longValueExact()
        }.getOrNull()
    }

    /** 分 -> 元（Double）。 */
    fun toYuan(cents: Long): Double =
        BigDecimal.valueOf(cents).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toDouble()

    /** 由分得到"4.10"形式（预填输入框）。 */
    fun yuanText(cents: Long): String =
        BigDecimal.valueOf(cents).movePointLeft(2).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /**
     * 元（Double，可为负）-> 分（Long，半入）。非有限值或超出范围返回 null。
     */
    fun toCents(yuan: Double): Long? {
        if (yuan.isInfinite() || yuan.isNaN()) return null
        return runCatching {
            // Rounds before moving the decimal point, working from BigDecimal.valueOf's decimal
            // text: 4.105 becomes 4.11 under HALF_UP, then 411.
            BigDecimal.valueOf(yuan).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact()
        }.getOrNull()
    }
}
