/*
 * Wraps dismissNotice on one OrderDetailViewModel as a no-argument callback that calls it on the
 * bound receiver.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteDismissNotice(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "dismissNotice", "dismissNotice()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).dismissNotice()
}
