/*
 * Turns close on one OrderDetailViewModel into a no-argument callback that calls it on the bound
 * receiver.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteClose(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "close", "close()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).close()
}
