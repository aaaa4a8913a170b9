/*
 * Binds reprintKitchenTicket of one OrderDetailViewModel as a no-argument callback, so a screen
 * callback reaches the method through the stored receiver.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRouteReprintKitchenTicket(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(0, receiver, OrderDetailViewModel::class.java, "reprintKitchenTicket", "reprintKitchenTicket()V", 0), Function0<Unit> {
    override fun invoke(): Unit = (receiver as OrderDetailViewModel).reprintKitchenTicket()
}
