/*
 * Models one selection group of a deal and clamps its selection bounds into a valid range.
 */
package cn.obnetix.merchant.ui.cashier

/** 某个组合的一个选择组。 */
data class DealGroupUi(
    val id: String,
    val name: String,
    val minSelect: Int,
    val maxSelect: Int,
    val options: List<DealGroupOptionUi>,
) {
    val effectiveMin: Int get() = minSelect.coerceAtLeast(0)
    /**
     * minSelect 3 with maxSelect 1 yields the range 3..3, so the range is never empty.
     */
    val effectiveMax: Int get() = maxSelect.coerceAtLeast(effectiveMin)
}
