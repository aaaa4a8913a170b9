/*
 * Invoice operations that each hand off to MerchantRepository and return its ApiResult unchanged,
 * keeping no state or caching between calls.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 票据侧数据：开票 / 列表（按订单|组） / 详情 / 开具 / 作废 / 打印。
 */
class InvoiceRepository(private val merchant: MerchantRepository) {

    suspend fun create(request: CreateInvoiceRequest): ApiResult<InvoiceDto> =
        merchant.createInvoice(request)

    suspend fun listByOrder(orderId: String, pageSize: Int = 20): ApiResult<List<InvoiceDto>> =
        merchant.listInvoices(orderId = orderId, pageSize = pageSize)

    /**
     * Passes orderId as null explicitly so the listing is scoped by table group alone; both list
     * methods default to 20 items per page.
     */
    suspend fun listByGroup(groupId: String, pageSize: Int = 20): ApiResult<List<InvoiceDto>> =
        merchant.listInvoices(orderId = null, groupId = groupId, pageSize = pageSize)

    suspend fun get(id: String): ApiResult<InvoiceDto> = merchant.getInvoice(id)

    suspend fun issue(id: String): ApiResult<InvoiceDto> = merchant.issueInvoice(id)

    suspend fun void(id: String): ApiResult<Unit> = merchant.voidInvoice(id)

    /**
     * terminalId defaults to null and is forwarded as-is.
     */
    suspend fun print(id: String, terminalId: String? = null): ApiResult<PrintResultDto> =
        merchant.printInvoice(id, terminalId)
}
