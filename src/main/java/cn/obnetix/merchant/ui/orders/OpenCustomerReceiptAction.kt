/*
 * Binds the customer-receipt callback to one row, passing that row's id when invoked.
 */
package cn.obnetix.merchant.ui.orders

private class OpenCustomerReceiptAction(
    private val onOpenCustomerReceipt: (String) -> Unit,
    private val row: OrderRowUi,
) : () -> Unit {
    override fun invoke() = onOpenCustomerReceipt(row.id)
}
