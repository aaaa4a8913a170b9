/*
 * UI chip for one table in a group, where the primary table is not removable.
 */
package cn.obnetix.merchant.ui.order

data class GroupMemberChipUi(
    val tableId: String,
    val number: String,
    val isPrimary: Boolean,
) {
    val removable: Boolean get() = !isPrimary
}
