/*
 * Binds reprintQueueTicket of one OrderDetailViewModel as a no-argument callback that casts the
 * stored receiver and calls the method.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteReprintQueueTicket(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "reprintQueueTicket", "reprintQueueTicket()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).reprintQueueTicket()
}
