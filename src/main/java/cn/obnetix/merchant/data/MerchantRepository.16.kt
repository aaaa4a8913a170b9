/*
 * Wraps the merchant API's order, refund and terminal calls, fetching the API through currentApi()
 * at call time and routing each call through request, requestLenient or requestVoid to get an
 * ApiResult. Most methods pass that result straight through. A few reshape it: detaching a member
 * drops the payload, and listing terminals turns a null list into an empty one. Refund checks the
 * amount locally before any call is made.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.Money

// This file is an excerpt of the MerchantRepository class. It holds the order, refund and
// terminal calls. Members used here but declared in other parts of the class:
//   fun currentApi(): MerchantApi
//   suspend fun <T> request(Boolean = false, block: suspend () -> ApiEnvelope<T>): ApiResult<T>
//   private suspend fun <T> requestLenient(block: suspend () -> ApiEnvelope<T>): ApiResult<out T>
//   private suspend fun requestVoid(block: suspend () -> ApiEnvelope<Unit>): ApiResult<Unit>
class MerchantRepository {
    // --- Orders ---

    /** 解除本单会员绑定．按 UI 契约返回 Ok(Unit)．*/
    suspend fun detachOrderMember(orderId: String): ApiResult<Unit> {
        // Only the success case is rebuilt, so callers always get Ok(Unit) whatever data the
        // envelope carried.
        val r = request { currentApi().detachOrderMember(orderId) }
        // Error results are returned as they are, keeping their codes and messages.
        return when (r) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)        // code=0 即成功，无需再判 data
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }
    /** 订单会员账户信息．*/
    suspend fun orderMemberAccount(orderId: String): ApiResult<MemberAccountDto> =
        request { currentApi().orderMemberAccount(orderId) }

    /** 应用优惠方案；返回最新订单．*/
    suspend fun applyOrderDiscount(orderId: String, schemeId: String): ApiResult<OrderDto> =
        request { currentApi().applyOrderDiscount(orderId, ApplyDiscountBody(schemeId)) }

    /** 移除本单优惠；返回最新订单．*/
    suspend fun removeOrderDiscount(orderId: String): ApiResult<OrderDto> =
        request { currentApi().removeOrderDiscount(orderId) }

    /** 关闭订单：纯 Ok(Unit)（走 requestVoid）．*/
    suspend fun closeOrder(orderId: String): ApiResult<Unit> =
        requestVoid { currentApi().closeOrder(orderId) }

    // --- Refund ---

    /** 退款：amountCents>0 校验，转元后发起退款．*/
    suspend fun refundOrder(orderId: String, amountCents: Long, reason: String): ApiResult<RefundDto> {
        // Zero and negative amounts are rejected here and never reach the network. Because the
        // rejection is an ApiError, callers handle it the same way as a server refusal.
        if (amountCents <= 0L) {
            return ApiResult.ApiError(400, 40000, "退款金额必须大于 0")
        }
        return request {
            // The amount stays in integer cents until this point and is converted only for the
            // request body.
            currentApi().refund(orderId, RefundBody(Money.toYuan(amountCents), reason))
        }
    }

    suspend fun refundDetail(refundId: String): ApiResult<RefundDto> =
        request { currentApi().refundDetail(refundId) }

    // --- Terminals ---

    suspend fun listTerminals(): ApiResult<List<TerminalDto>> {
        // requestLenient can give Ok with a null value. For example, a response with no data
        // becomes Ok(emptyList()) rather than a null list.
        val r = requestLenient { currentApi().listTerminals() }
        return when (r) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList<TerminalDto>())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }

    /**
     * Both fields default to null, so a caller can change only the name or only the printer.
     */
    suspend fun updateTerminal(
        terminalId: String,
        name: String? = null,
        receiptPrinterId: String? = null
    ): ApiResult<TerminalDto> =
        request {
            currentApi().updateTerminal(
                terminalId, UpdateTerminalBody(name, receiptPrinterId)
            )
        }
}
