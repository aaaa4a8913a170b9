/*
 * Forwards order-query, payment, printing, member, discount and refund calls to
 * MerchantRepository, passing each ApiResult back unchanged. There are two exceptions.
 * lookupMembers replaces a successful result with only its list field. refund rejects non-positive
 * amounts locally, with no call made. Each method is independent, so the class keeps no state and
 * needs no call order. The file also defines a Double extension that converts yuan to cents
 * through Money.toCents and falls back to 0 when that returns null.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.Money

/** 订单查询页（OrderQuery）所需的 API：ApiResult 直出。 */
class OrderQueryRepository(private val merchant: MerchantRepository) {
    suspend fun list(status: String?) = merchant.listOrders(status)
    suspend fun queueBoard() = merchant.queueBoard()
    suspend fun updateQueueProgress(orderId: String, progress: String) =
        merchant.updateQueueProgress(orderId, progress)
    suspend fun detail(orderId: String) = merchant.orderQueryDetail(orderId)
    /**
     * A null terminalId is sent as an empty string, and roundMode defaults to "none". The
     * ScanPayBody arguments are positional and in a different order from the parameters: roundMode
     * goes before expectedTotalCents. Any reordering must match the constructor's order.
     */
    suspend fun scanPay(orderId: String, authCode: String, printReceipt: Boolean, printQueueTicket: Boolean, expectedTotalCents: Long, terminalId: String?, roundMode: String = "none") =
        merchant.scanPay(orderId, ScanPayBody(authCode, printReceipt, printQueueTicket, roundMode, expectedTotalCents, terminalId.orEmpty()))
    suspend fun reprintKitchenTicket(orderId: String) = merchant.reprintKitchenTicket(orderId)
    suspend fun printReceipt(orderId: String, terminalId: String?) = merchant.printReceipt(orderId, terminalId)
    suspend fun customerReceiptOptions(orderId: String, terminalId: String?) =
        merchant.customerReceiptOptions(orderId, terminalId)
    suspend fun printCustomerReceipt(orderId: String, body: PrintCustomerReceiptRequest) =
        merchant.printCustomerReceipt(orderId, body)
    suspend fun printQueueTicket(orderId: String, terminalId: String?) =
        merchant.printQueueTicket(orderId, terminalId)
    suspend fun printReturnSlip(orderId: String, returnNo: String) =
        merchant.printReturnSlip(orderId, returnNo)
    suspend fun returnDishes(orderId: String, items: List<ReturnItemBody>, reason: String) =
        merchant.returnDishes(orderId, items, reason)
    suspend fun schemes() = merchant.listDiscountSchemes()
    suspend fun checkout(orderId: String, checkoutBody: CheckoutBody) = merchant.checkout(orderId, checkoutBody)
    /**
     * An Ok result is rebuilt around result.value.list, so callers get only the member list. Each
     * error variant is returned as-is. This when has no else branch, so every ApiResult subtype
     * must be listed here or the expression will not compile.
     */
    suspend fun lookupMembers(phoneSuffix: String) =
        when (val result = merchant.lookupOrderMember(phoneSuffix)) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.list)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }
    suspend fun attachMember(orderId: String, memberId: String) =
        merchant.attachOrderMember(orderId, memberId)
    suspend fun detachMember(orderId: String) = merchant.detachOrderMember(orderId)
    suspend fun memberAccount(orderId: String) = merchant.orderMemberAccount(orderId)
    suspend fun applyDiscount(orderId: String, schemeId: String) = merchant.applyOrderDiscount(orderId, schemeId)
    suspend fun removeDiscount(orderId: String) = merchant.removeOrderDiscount(orderId)
    suspend fun close(orderId: String) = merchant.closeOrder(orderId)
    /** 申请退款：客户端先拦非法金额（不大于 0 时直接返回业务错误） */
    suspend fun refund(orderId: String, amountCents: Long, reason: String): ApiResult<RefundDto> =
        if (amountCents <= 0L) ApiResult.ApiError(400, ApiCode.BAD_REQUEST, "退款金额必须大于 0")
        else merchant.refundOrder(orderId, amountCents, reason)
    suspend fun refundDetail(refundId: String) = merchant.refundDetail(refundId)
}

/** 元 → 分（Double 元转 Long 分，无法换算时为 0） */
fun Double.toCentsOrZero(): Long = Money.toCents(this) ?: 0L
