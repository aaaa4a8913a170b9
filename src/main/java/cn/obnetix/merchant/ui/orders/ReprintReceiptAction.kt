/*
 * Binds the reprint callback to one row, passing that row's id when invoked.
 */
package cn.obnetix.merchant.ui.orders

private class ReprintReceiptAction(
    private val onReprintReceipt: (String) -> Unit,
    private val row: OrderRowUi,
) : () -> Unit {
    override fun invoke() = onReprintReceipt(row.id)
}
