/*
 * Wraps retry on one OrderDetailViewModel instance as a no-argument callback, with the view model
 * stored as receiver.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteRetry(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "retry", "retry()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).retry()
}
