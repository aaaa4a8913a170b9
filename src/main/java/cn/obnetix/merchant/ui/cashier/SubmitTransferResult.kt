/*
 * Runs a supplied transfer request and drops the reply if the session epoch has moved. Otherwise,
 * success goes to finishTransfer and any failure goes to failTransfer for the source table.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.data.TransferResultDto

internal suspend fun CashierViewModel.submitTransferResult(
    request: suspend () -> ApiResult<TransferResultDto>,
    epoch: Int,
    sourceTableId: String,
    successNotice: (TransferResultDto) -> String,
) {
    val r = request()
    if (epoch != sessionEpoch) return@submitTransferResult  // ⚠️ 慢响应已被会话失效/清空吞掉，丢弃
    when (r) {
        is ApiResult.Ok -> {
            val value = r.value
            // Builds the notice from the returned DTO and passes sourceClosed through unchanged.
            finishTransfer(sourceTableId, value.sourceClosed, successNotice(value), epoch)
        }
        is ApiResult.Network, is ApiResult.Parse, is ApiResult.ApiError -> {
            // 业务失败 或 无法确认（Network/Parse）
            failTransfer(sourceTableId, r)
        }
    }
}
