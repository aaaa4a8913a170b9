/*
 * Lists the results that tapAction can return for a tapped table card.
 */
package cn.obnetix.merchant.ui.tables

enum class TableTapAction {
    ToggleGroupSelection,
    OpenGroupPrimary,
    OpenTable,
}
