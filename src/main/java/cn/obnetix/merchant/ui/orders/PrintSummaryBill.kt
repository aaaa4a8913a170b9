/*
 * Asks the repository to print an event's summary bill and writes either a fixed success text or
 * an error message into noticeState.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto

internal suspend fun printSummaryBill(
    repository: BanquetHallRepository,
    h: BanquetHistoryDto,
    noticeState: MutableState<String?>,
) {
    // Passing false selects the summary bill, while printDetailBill passes true.
    val r = repository.printBill(h.eventId, false)
    if (r is ApiResult.Ok) {
        noticeState.value = "汇总账单已发送到打印机"
    } else {
        // Any non-Ok result is turned into a user message by ErrorMapper.
        noticeState.value = ErrorMapper.messageOf(r)
    }
}
