/*
 * Describes a sellable menu item, which counts as available only while unavailableLabel is empty.
 */
package cn.obnetix.merchant.ui.cashier

data class MenuItemUi(
    val id: String,
    val categoryId: String,
    val name: String,
    val priceCents: Long,
    val unit: String,
    val imageUrl: String,
    val stockLimit: Int? = null,
    val unavailableLabel: String = "",
) {
    val available: Boolean get() = unavailableLabel.isEmpty()
}
