/*
 * Describes a table's access to a group order, with an optional group and primary table id. Each
 * flag is true only for its own kind.
 */
package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.data.TableGroupDto

data class GroupOrderAccess(
    val kind: GroupOrderAccessKind,
    val group: TableGroupDto? = null,
    val primaryTableId: String? = null,
) {
    val isPrimary: Boolean get() = kind == GroupOrderAccessKind.Primary
    val isMember: Boolean get() = kind == GroupOrderAccessKind.Member
    val isRedirect: Boolean get() = kind == GroupOrderAccessKind.Redirect
}
