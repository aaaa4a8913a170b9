/*
 * Holds the order id up front so a caller that only picks a terminal can reprint, passing both to
 * the view model's reprintQueueTicket.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.PrintResultDto

/** 按终端重打指定订单的排队小票。 */
internal class ReprintTicketResultCall(private val viewModel: FastFoodViewModel, private val orderId: String) {
    suspend operator fun invoke(terminalId: String): ApiResult<PrintResultDto> =
        viewModel.reprintQueueTicket(orderId, terminalId)
}
