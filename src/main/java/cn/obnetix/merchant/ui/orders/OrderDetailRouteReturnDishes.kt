/*
 * Binds returnDishes of one OrderDetailViewModel as a two-argument callback taking a list of
 * ReturnLineRequest and a String, passed through in that order.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The signature names java.util.List because the element type is erased at runtime.
 */
private class OrderDetailRouteReturnDishes(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(2, receiver, OrderDetailViewModel::class.java, "returnDishes", "returnDishes(Ljava/util/List;Ljava/lang/String;)V", 0), Function2<List<ReturnLineRequest>, String, Unit> {
    override fun invoke(p0: List<ReturnLineRequest>, p1: String): Unit = (receiver as OrderDetailViewModel).returnDishes(p0, p1)
}
