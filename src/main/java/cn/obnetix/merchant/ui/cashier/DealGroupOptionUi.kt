package cn.obnetix.merchant.ui.cashier

/** 自选套餐某组的一个可选菜。 */
data class DealGroupOptionUi(val menuItemId: String, val name: String)
