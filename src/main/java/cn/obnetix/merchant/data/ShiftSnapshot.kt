/*
 * Pairs the current shift with its summary; either may be absent.
 */
package cn.obnetix.merchant.data

data class ShiftSnapshot(
    /** 当前班次；可能为 null。 */
    val shift: ShiftInfo? = null,
    /** 当前班次的汇总；可能为 null。 */
    val summary: ShiftSummary? = null,
)
