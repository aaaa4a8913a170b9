/*
 * Wraps dismissActionError of one InvoiceStatusViewModel as a no-argument callback; each invoke
 * casts the receiver to InvoiceStatusViewModel and calls the method.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.ui.invoice.InvoiceStatusViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class InvoiceStatusRouteDismissActionError(
    receiver: InvoiceStatusViewModel,
) : FunctionReferenceImpl(0, receiver, InvoiceStatusViewModel::class.java, "dismissActionError", "dismissActionError()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as InvoiceStatusViewModel).dismissActionError()
}
