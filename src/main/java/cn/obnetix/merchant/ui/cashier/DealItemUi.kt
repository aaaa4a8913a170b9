package cn.obnetix.merchant.ui.cashier

/** 套餐包含的单品名 + 数量（展示用）。 */
data class DealItemUi(
    val menuItemId: String,
    val name: String,
    val quantity: Int,
)
