/*
 * Exposes the merchant order, stats, queue and printing calls as suspend functions that each
 * return an ApiResult. Every method calls currentApi() again when it runs, so it never keeps an
 * API instance of its own. Each call goes through request, requestVoid, or requestLenient (used by
 * listOrders only).
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository {

    // ---- Order ----
    suspend fun placeOrder(body: PlaceOrderBody): ApiResult<OrderDto> =
        request { currentApi().placeOrder(body) }
    /**
     * Returns the same OrderDto type as placeOrder.
     */
    suspend fun createQueueOrder(body: QueueOrderBody): ApiResult<OrderDto> =
        request { currentApi().createQueueOrder(body) }
    suspend fun statsOverview(): ApiResult<StatsOverviewDto> =
        request { currentApi().statsOverview() }
    suspend fun orderDetail(orderId: String): ApiResult<OrderDto> =
        request { currentApi().orderDetail(orderId) }

    /**
     * 订单列表。data 可能是 null，这里用 [requestLenient] 请求，
     * 成功时 null 折叠成 emptyList。
     */
    suspend fun listOrders(status: String?): ApiResult<List<OrderListItemDto>> {
        // Only the success branch changes: Ok(null) becomes Ok(emptyList()). The three failure
        // branches are returned as they are. The when has no else branch, so it compiles only
        // while these four cover every ApiResult case.
        return when (val r = requestLenient { currentApi().listOrders(status) }) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }

    // ---- Queue ----
    suspend fun queueBoard(): ApiResult<QueueBoardDto> =
        request { currentApi().queueBoard() }
    /**
     * The progress string is wrapped in a QueueProgressBody, and success carries only Unit.
     */
    suspend fun updateQueueProgress(orderId: String, progress: String): ApiResult<Unit> =
        requestVoid { currentApi().updateQueueProgress(orderId, QueueProgressBody(progress)) }
    suspend fun orderQueryDetail(orderId: String): ApiResult<OrderDetailDto> =
        request { currentApi().orderQueryDetail(orderId) }
    /**
     * Unlike printReceipt, this call returns no print result to the caller.
     */
    suspend fun reprintKitchenTicket(orderId: String): ApiResult<Unit> =
        requestVoid { currentApi().reprintKitchenTicket(orderId) }

    /**
     * 手动重打一份小票。terminalId 为 null 时按空串发送。
     */
    suspend fun printReceipt(orderId: String, terminalId: String?): ApiResult<PrintResultDto> =
        request { currentApi().printReceipt(orderId, TerminalBody(terminalId.orEmpty())) }
}
