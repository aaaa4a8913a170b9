package cn.obnetix.merchant.ui.common

/** 语义状态色（桌台主状态等）。 */
enum class StatusTone { IDLE, DINING, PENDING_PAY, OVERDUE, MUTED }
