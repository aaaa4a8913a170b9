/*
 * Binds issueAndPrint of one InvoiceStatusViewModel as a no-argument callback. References built
 * for the same view model compare equal, since their receiver, name and signature match.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.ui.invoice.InvoiceStatusViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class InvoiceStatusRouteIssueAndPrint(
    receiver: InvoiceStatusViewModel,
) : FunctionReferenceImpl(0, receiver, InvoiceStatusViewModel::class.java, "issueAndPrint", "issueAndPrint()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as InvoiceStatusViewModel).issueAndPrint()
}
