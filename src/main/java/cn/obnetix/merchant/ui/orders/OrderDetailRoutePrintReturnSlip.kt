/*
 * Binds printReturnSlip of one OrderDetailViewModel as a callback taking one String; the arity of
 * 1 and the signature string describe that single parameter, which invoke passes through.
 */
package cn.obnetix.merchant.ui.orders

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrderDetailRoutePrintReturnSlip(
    receiver: OrderDetailViewModel,
) : FunctionReferenceImpl(1, receiver, OrderDetailViewModel::class.java, "printReturnSlip", "printReturnSlip(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p0: String): Unit = (receiver as OrderDetailViewModel).printReturnSlip(p0)
}
