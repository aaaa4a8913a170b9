/*
 * Requests the detail bill print for an event and reports the outcome in noticeState, either as
 * fixed success text or as an error message.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto

internal suspend fun printDetailBill(
    repository: BanquetHallRepository,
    h: BanquetHistoryDto,
    noticeState: MutableState<String?>,
) {
    // Passing true asks for the detail bill, while printSummaryBill passes false.
    val r = repository.printBill(h.eventId, true)
    if (r is ApiResult.Ok) {
        noticeState.value = "明细账单已发送到打印机"
    } else {
        noticeState.value = ErrorMapper.messageOf(r)
    }
}
