/*
 * Turns a per-row key function into an index-based one by looking up items[index].
 */
package cn.obnetix.merchant.ui.orders

private class ItemKeyLambda(
    private val key: (OrderRowUi) -> Any,
    private val items: List<OrderRowUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
