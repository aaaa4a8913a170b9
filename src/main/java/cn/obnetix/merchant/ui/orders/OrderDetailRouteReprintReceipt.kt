/*
 * Wraps reprintReceipt on one OrderDetailViewModel as a no-argument callback, calling it on the
 * receiver supplied at construction.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteReprintReceipt(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "reprintReceipt", "reprintReceipt()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).reprintReceipt()
}
