/*
 * Makes print of a bound InvoiceStatusViewModel callable as a no-argument function, with the name
 * and signature strings describing the target method.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.ui.invoice.InvoiceStatusViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

private class InvoiceStatusRoutePrint(
    receiver: InvoiceStatusViewModel,
) : FunctionReferenceImpl(0, receiver, InvoiceStatusViewModel::class.java, "print", "print()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as InvoiceStatusViewModel).print()
}
