/*
 * Starts service for a banquet event. When the repository accepts, it shows a notice and reloads
 * the event through openEvent. A failure leaves the selection as it was and shows the mapped
 * error.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallRepository

import kotlinx.coroutines.CoroutineScope

suspend fun startEventAction(
    repository: BanquetHallRepository,
    cur: BanquetEventDto,
    notice: MutableState<String>,
    scope: CoroutineScope,
    selected: MutableState<BanquetEventDto?>,
) {
    val r = repository.startEvent(cur.id)
    if (r is ApiResult.Ok) {
        notice.value = "已开席"
        // The event is fetched again by id rather than reusing cur, because cur was captured
        // before the start call.
        openEvent(scope, repository, selected, notice, cur.id)
    } else notice.value = ErrorMapper.messageOf(r)
}
