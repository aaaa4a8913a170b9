/*
 * Holds the display state for one menu item card, including its picked count.
 */
package cn.obnetix.merchant.ui.order

data class MenuItemCardUi(
  val name: String,
  val priceText: String,
  val imageUrl: String?,
  val soldOut: Boolean,
  val pickedCount: Int,
)
