/*
 * Binds dismissActionError on one OrderDetailViewModel as a no-argument callback that calls the
 * method on its stored receiver.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteDismissActionError(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "dismissActionError", "dismissActionError()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).dismissActionError()
}
