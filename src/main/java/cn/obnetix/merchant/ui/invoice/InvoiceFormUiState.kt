/*
 * Holds one immutable snapshot of the invoice form screen. It covers the entered field text,
 * per-field errors, submit progress, and the issued invoice with its print result. Derived flags
 * decide which action the screen offers.
 */
package cn.obnetix.merchant.ui.invoice

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.PrintResultDto

data class InvoiceFormUiState(
    val orderId: String = "",
    val paidCents: Long = 0L,
    val titleType: InvoiceTitleType = InvoiceTitleType.Personal,
    val title: String = "",
    val taxNo: String = "",
    val email: String = "",
    val phone: String = "",
    val remark: String = "",
    val amountText: String = "",
    val errors: Map<InvoiceField, String> = emptyMap(),
    val submitting: Boolean = false,
    val invoice: InvoiceDto? = null,
    val print: PrintResultDto? = null,
    val actionError: String? = null,
    val notice: String? = null,
) {
    val amountHint: String
        get() = "默认 ${Money.format(paidCents)}，不能超过实收"

    val busy: Boolean get() = submitting

    /**
     * Once an invoice exists, first submission is closed; further attempts go through
     * canRetryIssue or canRetryPrint instead.
     */
    val canSubmit: Boolean
        get() = !submitting && invoice == null

    val canRetryIssue: Boolean
        get() = !submitting && invoice?.status == "pending"

    /**
     * A missing print result and one with ok false both allow a retry.
     */
    val canRetryPrint: Boolean
        get() = !submitting && invoice?.status == "issued" && print?.ok != true

    fun errorFor(field: InvoiceField): String? = errors[field]
}
