/*
 * Click handler that cancels one table of a banquet event. It calls the repository with the event
 * and table ids. On success it shows a notice with the table number and reloads the event through
 * openEvent, and on failure it only sets the notice.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetEventTableDto
import cn.obnetix.merchant.data.BanquetHallRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CancelTableClick(
    private val scope: CoroutineScope,
    private val repository: BanquetHallRepository,
    private val cur: BanquetEventDto,
    private val t: BanquetEventTableDto,
    private val notice: MutableState<String>,
    private val selected: MutableState<BanquetEventDto?>,
) : () -> Unit {
    override operator fun invoke() {
        // invoke returns at once, and the suspending work runs in a coroutine, so the handler can
        // stay a plain () -> Unit.
        scope.launch {
            val r = repository.cancelTable(cur.id, t.eventTableId)
            if (r is ApiResult.Ok) {
                notice.value = "已取消 " + t.tableNumber
                openEvent(scope, repository, selected, notice, cur.id)
            } else notice.value = ErrorMapper.messageOf(r)
        }
    }
}
