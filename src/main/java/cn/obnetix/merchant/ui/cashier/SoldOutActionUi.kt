package cn.obnetix.merchant.ui.cashier

/**
 * 售罄开关的 UI 状态：inFlight 表示请求进行中（防连点），error 为失败提示。
 */
data class SoldOutActionUi(
    val itemId: String,
    val inFlight: Boolean = false,
    val error: String? = null,
)
