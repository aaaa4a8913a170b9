/*
 * Holds a menu item being edited, with a quantity that defaults to one and a remark.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.ui.cashier.MenuItemUi

data class FastFoodDishEditorUi(
    val item: MenuItemUi,
    val quantity: Int = 1,
    val remark: String = "",
) {
    val itemId: String get() = item.id
}
