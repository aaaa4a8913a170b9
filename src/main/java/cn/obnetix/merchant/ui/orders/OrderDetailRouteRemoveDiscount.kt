/*
 * Exposes removeDiscount of a given OrderDetailViewModel as a no-argument callback; invoke casts
 * the stored receiver back and calls it.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteRemoveDiscount(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "removeDiscount", "removeDiscount()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).removeDiscount()
}
