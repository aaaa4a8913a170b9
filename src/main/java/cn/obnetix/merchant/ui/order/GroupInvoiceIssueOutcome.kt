/*
 * The result of one-tap issuing as a closed set of cases, so a when over it must handle no pending
 * invoice, success with an optional print result, and failure with a message.
 */
package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.PrintResultDto

/** 一键开票结果。 */
sealed interface GroupInvoiceIssueOutcome {
    /** 没有待开票的发票。 */
    data object NoPending : GroupInvoiceIssueOutcome
    /** 开票成功；converged=true 表示发票按实收收敛。 */
    data class Issued(
        val invoice: InvoiceDto,
        val print: PrintResultDto?,
        val converged: Boolean,
        val notice: String,
    ) : GroupInvoiceIssueOutcome
    data class Failed(val message: String) : GroupInvoiceIssueOutcome
}
