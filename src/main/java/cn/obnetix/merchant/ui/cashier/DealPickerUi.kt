/*
 * Holds the deal picker's state and derives each group's selection count from the selections map,
 * which feeds group validation and the confirm check.
 */
package cn.obnetix.merchant.ui.cashier

/** 选择弹窗整体状态。 */
data class DealPickerUi(
    val deal: DealUi,
    val groups: List<DealGroupUi> = emptyList(),
    /** groupId → 已选 menuItemId 集合。 */
    val selections: Map<String, Set<String>> = emptyMap(),
    /** true 表示正在加载。 */
    val loading: Boolean = false,
    val error: String? = null,
) {
    /**
     * A group that is absent from the map counts as empty, so it has zero selections.
     */
    fun selectedIds(groupId: String): Set<String> = selections[groupId] ?: emptySet()

    fun selectedCount(groupId: String): Int = selectedIds(groupId).size

    fun isGroupSatisfied(group: DealGroupUi): Boolean {
        val n = selectedCount(group.id)
        // The range is inclusive, so with min 1 and max 2 either 1 or 2 picks is accepted.
        return n in group.effectiveMin..group.effectiveMax
    }

    fun isSelected(groupId: String, menuItemId: String): Boolean =
        selectedIds(groupId).contains(menuItemId)

    val canConfirm: Boolean
        get() = !loading && error == null && groups.all { isGroupSatisfied(it) }

    val totalSelected: Int
        get() = groups.sumOf { selectedCount(it.id) }
}
