/*
 * Keeps a flavor picker's state for one menu item: option groups, selected option ids keyed by
 * group id, and load status. From these it derives whether the choice can be confirmed, the price
 * adjustment, the unit price and the display text.
 */
package cn.obnetix.merchant.ui.cashier

data class FlavorPickerUi(
    val item: MenuItemUi,
    val groups: List<FlavorGroupUi> = emptyList(),
    val selections: Map<String, Set<String>> = emptyMap(),
    val loading: Boolean = false,
    val error: String? = null,
) {
    // Groups with a fixed count require exactly that many selected options.
    val canConfirm: Boolean
        get() = !loading && error == null && groups.all { group ->
            if (group.fixedCount > 0) {
                selectedIds(group.id).size == group.fixedCount
            } else {
                // A group whose fixedCount is zero or below never blocks confirmation.
                true
            }
        }

    fun selectedIds(groupId: String): Set<String> {
        return selections[groupId].orEmpty()
    }

    fun isSelected(groupId: String, optionId: String): Boolean {
        return selectedIds(groupId).contains(optionId)
    }

    /**
     * Order follows the groups and their options, not the order of selection; selected ids missing
     * from options are dropped.
     */
    val flavorOptionIds: List<String>
        get() = groups.flatMap { group ->
            group.options.filter { isSelected(group.id, it.id) }.map { it.id }
        }

    val adjustCents: Long
        get() = groups.sumOf { group ->
            group.options
                .filter { isSelected(group.id, it.id) }
                .sumOf { it.priceAdjustCents }
        }

    /**
     * For example, priceCents 1200 with selected adjustments 200 and -50 gives 1350.
     */
    val unitPriceCents: Long
        get() = item.priceCents + adjustCents

    val flavorText: String
        get() = groups.mapNotNull { group ->
            val names = group.options
                .filter { isSelected(group.id, it.id) }
                .map { it.name }
            // Groups with nothing selected are skipped, so no empty segment appears between
            // separators.
            names.takeIf { it.isNotEmpty() }?.joinToString("/")
        }.joinToString("、")
}
