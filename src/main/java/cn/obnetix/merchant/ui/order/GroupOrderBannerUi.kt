/*
 * Holds a table group's banner state and derives the allowed group actions from its item count and
 * chip count.
 */
package cn.obnetix.merchant.ui.order

internal data class GroupOrderBannerUi(
  val groupId: String,
  val title: String,
  val chips: List<GroupMemberChipUi>,
  val itemCount: Int,
) {
  val canDissolve: Boolean get() = itemCount == 0
  val canCancelGroup: Boolean get() = itemCount == 0
  val canAddTable: Boolean get() = chips.size < 10
}
