/*
 * Binds retry of one InvoiceStatusViewModel, not the order detail retry, as a no-argument callback
 * invoked through the stored receiver.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.ui.invoice.InvoiceStatusViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class InvoiceStatusRouteRetry(
    receiver: InvoiceStatusViewModel,
) : FunctionReferenceImpl(0, receiver, InvoiceStatusViewModel::class.java, "retry", "retry()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as InvoiceStatusViewModel).retry()
}
