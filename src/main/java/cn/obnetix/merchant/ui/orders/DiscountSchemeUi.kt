package cn.obnetix.merchant.ui.orders

/**
 * 折扣方案的 UI 模型。
 */
data class DiscountSchemeUi(
    val id: String,
    val name: String,
    val rateText: String,
    val staffEnabled: Boolean,
)
