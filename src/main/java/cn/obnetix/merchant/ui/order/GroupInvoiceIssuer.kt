/*
 * Works out and carries out issuing a table group's pending invoice once checkout is paid.
 * planForCheckout lists the group's invoices, plans the first pending one against the paid amount,
 * and reports None, Found or Failed. issueAfterCheckout follows that plan. For RECREATE it voids
 * the pending invoice and creates a copy carrying the plan's amount. It then issues the invoice
 * and asks for a print, folding the print status into the plan's notice. Each failure returns a
 * Failed outcome instead of throwing, and steps already done stay done.
 */
package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CreateInvoiceRequest
import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.data.TerminalRepository

class GroupInvoiceIssuer(
    private val invoices: InvoiceRepository,
    private val terminals: TerminalRepository? = null,
) {
    /**
     * Only the first pending invoice is planned. A plan with action NONE is reported as None, the
     * same as having no pending invoice.
     */
    internal suspend fun planForCheckout(groupId: String, paidCents: Long): PendingInvoiceLookup =
        when (val result = invoices.listByGroup(groupId)) {
            is ApiResult.Ok -> {
                val pending = result.value.firstOrNull { it.isPending }
                    ?: return PendingInvoiceLookup.None
                val plan = planPendingInvoice(pending, paidCents)
                if (plan.action == PendingInvoiceAction.NONE) {
                    PendingInvoiceLookup.None
                } else {
                    PendingInvoiceLookup.Found(plan)
                }
            }
            else -> PendingInvoiceLookup.Failed("读取待开票发票失败：${ErrorMapper.messageOf(result)}")
        }

    suspend fun issueAfterCheckout(
        groupId: String,
        paidCents: Long,
        profileId: String = "",
    ): GroupInvoiceIssueOutcome {
        val plan = when (val lookup = planForCheckout(groupId, paidCents)) {
            PendingInvoiceLookup.None -> return GroupInvoiceIssueOutcome.NoPending
            is PendingInvoiceLookup.Failed -> {
                return GroupInvoiceIssueOutcome.Failed("${lookup.message}。可在联台历史重试开票")
            }
            is PendingInvoiceLookup.Found -> lookup.plan
        }
        // A Found plan whose pending invoice is null ends as NoPending.
        var invoice: InvoiceDto = plan.pending ?: return GroupInvoiceIssueOutcome.NoPending

        // Void runs before create. If voiding fails, nothing is created. If creating fails after
        // that, the original stays voided with no replacement.
        if (plan.action == PendingInvoiceAction.RECREATE) {
            val voided = invoices.void(invoice.id)
            if (voided !is ApiResult.Ok) {
                return GroupInvoiceIssueOutcome.Failed("发票金额需按实收收敛，但作废原发票失败：${ErrorMapper.messageOf(voided)}。可在联台历史重试")
            }
            val recreated = invoices.create(
                CreateInvoiceRequest(
                    orderId = invoice.orderId,
                    groupId = groupId,
                    titleType = invoice.titleType,
                    title = invoice.title,
                    taxNo = invoice.taxNo,
                    email = invoice.email,
                    phone = invoice.phone,
                    remark = invoice.remark,
                    amountCents = plan.amountCents,
                    invoiceProfileId = invoice.invoiceProfileId ?: profileId,
                )
            )
            if (recreated !is ApiResult.Ok) {
                return GroupInvoiceIssueOutcome.Failed("按实收重新登记发票失败：${ErrorMapper.messageOf(recreated)}。可在联台历史重试")
            }
            invoice = recreated.value
        }

        // This issues either the original invoice or its recreated copy, whichever invoice now
        // holds.
        val issued = when (val result = invoices.issue(invoice.id)) {
            is ApiResult.Ok -> result.value
            else -> {
                return GroupInvoiceIssueOutcome.Failed("发票已登记，但开票失败：${ErrorMapper.messageOf(result)}。可在联台历史重试开票")
            }
        }
        val print = doPrint(issued.id)
        // A print call that is not Ok gives null here, which selects the first notice branch
        // below.
        val printResult = (print as? ApiResult.Ok)?.value
        // A blank plan notice becomes null, so listOfNotNull drops it and the notice is only the
        // print message, with no separator.
        val baseNotice = plan.notice.ifBlank { null }
        val notice = when {
            printResult == null -> listOfNotNull(
                baseNotice,
                "已开票，但打印请求失败（可在订单详情重打）：${ErrorMapper.messageOf(print)}",
            ).joinToString("；")
            printResult.ok -> listOfNotNull(
                baseNotice,
                "已开票，发票信息单已打印（${printResult.printerName.ifBlank { "结账票打印机" }}）",
            ).joinToString("；")
            else -> listOfNotNull(
                baseNotice,
                "已开票，但发票信息单未打印：${printResult.error.ifBlank { "未知原因" }}（可在订单详情重打）",
            ).joinToString("；")
        }
        return GroupInvoiceIssueOutcome.Issued(
            invoice = issued,
            print = printResult,
            converged = plan.action == PendingInvoiceAction.RECREATE,
            notice = notice,
        )
    }

    /**
     * With a terminal repository, printing runs inside withTerminal using the terminal id it
     * supplies. Without one, terminalId is null.
     */
    private suspend fun doPrint(invoiceId: String): ApiResult<PrintResultDto> {
        val repository = terminals
        return if (repository != null) {
            repository.withTerminal { terminalId ->
                invoices.print(invoiceId, terminalId)
            }
        } else {
            invoices.print(invoiceId, terminalId = null)
        }
    }
}
