/*
 * Binds the open-order callback to one row, passing that row's id.
 */
package cn.obnetix.merchant.ui.orders

private class OpenOrderAction(
    private val onOpenOrder: (String) -> Unit,
    private val row: OrderRowUi,
) : () -> Unit {
    override fun invoke() = onOpenOrder(row.id)
}
