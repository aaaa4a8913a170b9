/*
 * Holds one order's invoice section state. The flags below gate each action on the invoice status,
 * and every action is blocked while busy is set.
 */
package cn.obnetix.merchant.ui.invoice

import cn.obnetix.merchant.data.InvoiceDto

data class InvoiceSectionUiState(
    val orderId: String = "",
    val groupId: String = "",
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val error: String? = null,
    val invoice: InvoiceDto? = null,
    val busy: InvoiceAction? = null,
    val actionError: String? = null,
    val notice: String? = null,
) {
    val canCreate: Boolean
        get() = loaded && invoice == null && busy == null

    val canReissue: Boolean
        get() = invoice?.status == "void" && busy == null

    val canIssue: Boolean
        get() = invoice?.status == "pending" && busy == null

    /**
     * Any invoice that is not yet void qualifies, so both pending and issued invoices can be
     * voided.
     */
    val canVoid: Boolean
        get() = busy == null && invoice != null && invoice.status != "void"

    val canPrint: Boolean
        get() = invoice?.status == "issued" && busy == null

    /**
     * Reloading while an invoice is already shown doesn't count as busy.
     */
    val busyOrLoading: Boolean
        get() = busy != null || (loading && invoice == null)
}
