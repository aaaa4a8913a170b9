package cn.obnetix.merchant.ui.config.shift

import cn.obnetix.merchant.data.ShiftInfo
import cn.obnetix.merchant.data.ShiftSnapshot
import cn.obnetix.merchant.data.ShiftSummary

/**
 * 交班换班独立页的 UI 状态。
 *
 * - [isStaff]：当前登录者是否为员工 —— 仅员工可交班。
 * - [current] / [summary]：当前班状态（null = 无在班）。
 * - [unpaidCount]：未支付单数。
 * - [loaded]：当前班加载是否已结束（成功或失败）；非员工初始即为 true。
 * - [closed]：交班成功后的上一班快照，用于成功态展示。
 */
data class ShiftUiState(
    val current: ShiftInfo? = null,
    val summary: ShiftSummary? = null,
    val unpaidCount: Int? = null,
    val confirming: Boolean = false,
    val isStaff: Boolean = false,
    val handovering: Boolean = false,
    val loaded: Boolean = false,
    val loadError: String? = null,
    val handoverError: String? = null,
    val closed: ShiftSnapshot? = null,
)
