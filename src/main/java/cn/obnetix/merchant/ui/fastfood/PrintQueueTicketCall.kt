/*
 * Asks the query repository to print an order's queue ticket on the given terminal, and returns
 * its ApiResult, success or failure, unchanged.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.PrintResultDto

internal class PrintQueueTicketCall(private val queries: OrderQueryRepository) {
    suspend operator fun invoke(id: String, terminalId: String): ApiResult<PrintResultDto> =
        queries.printQueueTicket(id, terminalId)
}
