/*
 * Wraps merchant order actions (ticket and receipt printing, dish returns, scan payment, checkout,
 * discount schemes and member lookup) as suspend calls. Each call gets the API client from
 * currentApi() inside the lambda it hands to request, and the outcome comes back as an ApiResult.
 * The class holds no state, so the caller decides the order of calls.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

// Merchant API calls, each run through the shared request helper.
class MerchantRepository {

    /**
     * A null terminalId is sent as an empty string inside TerminalBody, so the body is always
     * built.
     */
    suspend fun printQueueTicket(orderId: String, terminalId: String?): ApiResult<PrintResultDto> =
        request { currentApi().printQueueTicket(orderId, TerminalBody(terminalId ?: "")) }

    suspend fun printReturnSlip(orderId: String, returnNo: String): ApiResult<PrintResultDto> =
        request { currentApi().printReturnSlip(orderId, returnNo) }

    /**
     * The items and reason are wrapped in ReturnDishesBody, and a null reason is passed along
     * unchanged.
     */
    suspend fun returnDishes(
        orderId: String,
        items: List<ReturnItemBody>,
        reason: String?,
    ): ApiResult<ReturnDishesResultDto> =
        request { currentApi().returnDishes(orderId, ReturnDishesBody(items = items, reason = reason)) }

    suspend fun scanPay(orderId: String, body: ScanPayBody): ApiResult<ScanPayResultDto> =
        request { currentApi().scanPay(orderId, body) }

    suspend fun listDiscountSchemes(): ApiResult<List<DiscountSchemeDto>> =
        request { currentApi().listDiscountSchemes() }

    suspend fun checkout(orderId: String, body: CheckoutBody): ApiResult<CheckoutResultDto> =
        request { currentApi().checkout(orderId, body) }

    /**
     * This lookup takes no order id, so linking a member to an order is done only through
     * attachOrderMember.
     */
    suspend fun lookupOrderMember(phoneSuffix: String): ApiResult<MemberLookupResultDto> =
        request { currentApi().lookupOrderMember(phoneSuffix) }

    suspend fun attachOrderMember(orderId: String, memberId: String): ApiResult<AttachMemberResultDto> =
        request { currentApi().attachOrderMember(orderId, AttachMemberBody(memberId)) }

    /**
     * Unlike printQueueTicket, this passes terminalId straight to the API, even when it is null.
     */
    suspend fun customerReceiptOptions(orderId: String, terminalId: String?): ApiResult<CustomerReceiptOptionsDto> =
        request { currentApi().customerReceiptOptions(orderId, terminalId) }

    suspend fun printCustomerReceipt(orderId: String, body: PrintCustomerReceiptRequest): ApiResult<CustomerReceiptResultDto> =
        request { currentApi().printCustomerReceipt(orderId, body) }
}
