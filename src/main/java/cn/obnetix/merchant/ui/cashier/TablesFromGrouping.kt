/*
 * Groups tables by their parent table id for Kotlin grouping operations.
 */
package cn.obnetix.merchant.ui.cashier

class TablesFromGrouping(
    private val source: Iterable<TableUi>,
) : Grouping<TableUi, String> {
    /**
     * Throws for any table without a parent.
     */
    override fun keyOf(element: TableUi): String = element.parentTableId!!
    override fun sourceIterator(): Iterator<TableUi> = source.iterator()
}
