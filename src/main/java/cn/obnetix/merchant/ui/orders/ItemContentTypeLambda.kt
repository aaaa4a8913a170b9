/*
 * Index-based content type: looks up items[index], then applies contentType, so an index outside
 * items throws.
 */
package cn.obnetix.merchant.ui.orders

private class ItemContentTypeLambda(
    private val contentType: (OrderRowUi) -> Any?,
    private val items: List<OrderRowUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
