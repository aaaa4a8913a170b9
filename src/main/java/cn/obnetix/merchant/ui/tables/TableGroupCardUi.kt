/*
 * Holds one table group card's display texts and action flags; by default only adding a table is
 * enabled.
 */
package cn.obnetix.merchant.ui.tables

data class TableGroupCardUi(
    val groupId: String,
    val primaryTableId: String,
    val title: String,
    val primaryText: String,
    val memberText: String,
    val amountText: String,
    val canAddTable: Boolean = true,
    val canDissolve: Boolean = false,
    val canCancelGroup: Boolean = false,
)
