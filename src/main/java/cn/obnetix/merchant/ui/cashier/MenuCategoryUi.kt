/*
 * One menu category as the menu pane and the fast-food screen list it.
 */
package cn.obnetix.merchant.ui.cashier

/** 菜单大类。 */
data class MenuCategoryUi(val id: String, val name: String)
