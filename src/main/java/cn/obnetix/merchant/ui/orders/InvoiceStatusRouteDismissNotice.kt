/*
 * Exposes dismissNotice of one InvoiceStatusViewModel as a no-argument callback; every invoke
 * calls it on the receiver given to the constructor.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.ui.invoice.InvoiceStatusViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class InvoiceStatusRouteDismissNotice(
    receiver: InvoiceStatusViewModel,
) : FunctionReferenceImpl(0, receiver, InvoiceStatusViewModel::class.java, "dismissNotice", "dismissNotice()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as InvoiceStatusViewModel).dismissNotice()
}
