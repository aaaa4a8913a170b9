package cn.obnetix.merchant.ui.order

/** 凭证确认状态：与 [PendingInvoicePlan] 同源确认单。 */
private data class CheckoutInvoiceReview(
    /** 本次实收（分）。 */
    val paidCents: Long,
    /** 确认单明细。 */
    val plan: PendingInvoicePlan,
    val busy: Boolean = false,
    val outcome: GroupInvoiceIssueOutcome? = null,
)
