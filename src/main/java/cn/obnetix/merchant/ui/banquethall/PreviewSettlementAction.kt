/*
 * Fetches a settlement preview for the event and stores it in checkoutPreview for the caller to
 * observe. On error, notice gets the message and checkoutPreview keeps its previous value.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetSettlementPreviewDto

suspend fun previewSettlementAction(
    repository: BanquetHallRepository,
    cur: BanquetEventDto,
    checkoutPreview: MutableState<BanquetSettlementPreviewDto?>,
    notice: MutableState<String>,
) {
    val r = repository.previewSettlement(cur.id)
    if (r is ApiResult.Ok) checkoutPreview.value = r.value
    else notice.value = ErrorMapper.messageOf(r)
}
