/*
 * Maps table groups to banner state and decides how a table may order within its group.
 * groupOrderAccess finds the table and then its open group. orderSubmitScope branches on that
 * access result, and groupCloseAction branches on a notice.
 */
package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.ui.cashier.TableUi

internal fun groupOrderBanner(group: TableGroupDto): GroupOrderBannerUi = GroupOrderBannerUi(
  groupId = group.id,
  title = "联台 ${group.tables.size} 桌",
  chips = group.tables.map { member ->
    GroupMemberChipUi(
      tableId = member.id,
      number = member.tableNumber.trim().ifBlank { "未命名桌台" },
      isPrimary = member.id == group.primaryTableId,
    )
  },
  itemCount = group.itemCount,
)

internal fun groupOrderAccess(
  tableId: String,
  tables: List<TableUi>,
  groups: List<TableGroupDto>,
  groupFeatureEnabled: Boolean,
): GroupOrderAccess {
  if (!groupFeatureEnabled) return GroupOrderAccess(GroupOrderAccessKind.NotGrouped)
  val table = tables.firstOrNull { it.id == tableId } ?: return GroupOrderAccess(GroupOrderAccessKind.NotGrouped)
  val claimedGroupId = table.groupId
  // If the claimed id matches no group, the elvis operator still falls back to the group this
  // table leads.
  val group = claimedGroupId?.let { gid -> groups.firstOrNull { it.id == gid } } ?: groups.firstOrNull { it.primaryTableId == tableId }
  if (group == null) {
    // Returns Unknown only when a claimed group id matched nothing in either lookup.
    return if (claimedGroupId != null) GroupOrderAccess(GroupOrderAccessKind.Unknown) else GroupOrderAccess(GroupOrderAccessKind.NotGrouped)
  }
  if (group.status != "open") return GroupOrderAccess(GroupOrderAccessKind.NotGrouped)
  // A blank primary id returns Unknown from the whole function, and the trimmed id is compared to
  // tableId as given.
  val primary = group.primaryTableId.trim().ifEmpty { return GroupOrderAccess(GroupOrderAccessKind.Unknown) }
  return when (primary) {
    tableId -> GroupOrderAccess(GroupOrderAccessKind.Primary, group)
    else -> GroupOrderAccess(GroupOrderAccessKind.Member, group)
  }
}

internal fun groupCloseAction(requestedHere: Boolean, notice: String?): GroupCloseAction = when {
  notice == null -> GroupCloseAction.Ignore
  requestedHere -> GroupCloseAction.Leave
  else -> GroupCloseAction.Dismiss
}

internal fun orderSubmitScope(access: GroupOrderAccess, groupWide: Boolean): String = when {
  access.isMember -> "table"
  access.isPrimary && groupWide -> "shared"
  access.isPrimary -> "table"
  else -> ""
}
