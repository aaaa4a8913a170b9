/*
 * Decodes the reply of shift/current and shift/handover: the shift record and its summary, each
 * null when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 当前班次及其汇总；无班次时两者为 null。 */
@Serializable
data class ShiftCurrentDto(
    val shift: ShiftDto? = null,
    val summary: ShiftSummaryDto? = null,
)
