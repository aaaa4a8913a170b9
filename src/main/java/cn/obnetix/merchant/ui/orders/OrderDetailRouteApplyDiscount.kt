/*
 * Binds applyDiscount of one OrderDetailViewModel as a callback taking a String, which invoke
 * passes straight through.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arity is 1 to match that single parameter.
 */
private class OrderDetailRouteApplyDiscount(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(1, receiver, OrderDetailViewModel::class.java, "applyDiscount", "applyDiscount(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String): Unit = (receiver as OrderDetailViewModel).applyDiscount(p0)
}
