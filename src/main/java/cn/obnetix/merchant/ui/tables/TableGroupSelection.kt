/*
 * Decides which tables can join a combined group and what a tap on a table card does.
 * selectableForGroup and addableTablesForGroup filter a table list using different tests.
 * tapAction chooses a TableTapAction from the current mode flags.
 */
package cn.obnetix.merchant.ui.tables

import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.cashier.TableUi

const val MAX_GROUP_TABLES = 10
const val MIN_GROUP_TABLES = 2

/** 组合模式可多选的桌台。 */
fun selectableForGroup(tables: List<TableUi>): List<TableUi> =
    tables.filter { it.groupSelectable }

/** 至少选中两张桌台才能创建组合。 */
fun canCreateGroup(selectedTableIds: Set<String>): Boolean = selectedTableIds.size >= 2

/** 可加入组合的桌台。 */
fun addableTablesForGroup(tables: List<TableUi>): List<TableUi> =
    tables.filter { it.isAddableToGroup() }

// 仅空闲、非临时、未锁定且未并入分组的桌台可加入组合。
fun TableUi.isAddableToGroup(): Boolean =
    serverStatus == "free" &&
        status == TableStatus.Idle &&
        !isTemporary &&
        !isLocked &&
        groupId == null

/** 组合选择模式下切换选中；已联台的桌打开其主桌，否则打开桌台。 */
fun TableUi.tapAction(groupSelectMode: Boolean, groupFeatureEnabled: Boolean): TableTapAction = when {
    // Selection mode comes first, so the feature flag and groupId are not checked while it is on.
    groupSelectMode -> TableTapAction.ToggleGroupSelection
    !groupFeatureEnabled -> TableTapAction.OpenTable
    groupId == null -> TableTapAction.OpenTable
    else -> TableTapAction.OpenGroupPrimary
}
