/*
 * Holds one order's invoice section state. The flags below gate each action on the invoice status,
 * and every action is blocked while an action is in flight.
 */
package cn.obnetix.merchant.ui.invoice

import cn.obnetix.merchant.data.InvoiceDto

data class InvoiceSectionUiState(
    val orderId: String = "",
    val groupId: String = "",
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val errorMessage: String? = null,
    val invoice: InvoiceDto? = null,
    val action: InvoiceAction? = null,
    val actionError: String? = null,
    val notice: String? = null,
) {
    val canCreate: Boolean
        get() = loaded && invoice == null && action == null

    val canReissue: Boolean
        get() = invoice?.status == "void" && action == null

    val canIssue: Boolean
        get() = invoice?.status == "pending" && action == null

    /**
     * Any invoice that is not yet void qualifies, so both pending and issued invoices can be
     * voided.
     */
    val canVoid: Boolean
        get() = action == null && invoice != null && invoice.status != "void"

    val canPrint: Boolean
        get() = invoice?.status == "issued" && action == null

    /**
     * Reloading while an invoice is already shown doesn't count as busy.
     */
    val busyOrLoading: Boolean
        get() = action != null || (loading && invoice == null)
}
