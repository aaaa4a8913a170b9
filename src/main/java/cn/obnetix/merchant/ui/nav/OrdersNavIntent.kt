package cn.obnetix.merchant.ui.nav

/** 订单导航意图：popUpTo 目标、是否包含该目标、是否 singleTop。 */
data class OrdersNavIntent(
    val popUpTo: String,
    val inclusive: Boolean,
    val singleTop: Boolean,
)
