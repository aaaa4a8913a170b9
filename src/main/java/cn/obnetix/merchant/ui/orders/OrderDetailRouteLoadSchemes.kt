/*
 * Wraps loadSchemes on one OrderDetailViewModel as a no-argument callback invoked on the bound
 * receiver.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteLoadSchemes(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "loadSchemes", "loadSchemes()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).loadSchemes()
}
