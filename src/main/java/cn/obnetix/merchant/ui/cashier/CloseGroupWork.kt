/*
 * Runs an injected suspend close request for a group. On success within the same session, it
 * removes the group locally and releases its member tables through releasedFromGroup. It also
 * clears groupClosing and shows the supplied notice. Order state is cleared first when the
 * selected table was a member. Taking the request as a function lets any call returning
 * ApiResult<Unit> be plugged in.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import kotlinx.coroutines.flow.update

// 执行关闭桌组的请求；成功后移除本地桌组并释放其成员桌。
internal class CloseGroupWork(
    private val request: suspend () -> ApiResult<Unit>,
    private val epoch: Int,
    private val model: CashierViewModel,
    private val groupId: String,
    private val notice: String,
) {
    suspend fun run() {
        when (val result = request()) {
            is ApiResult.Ok -> {
                if (epoch != model.sessionEpoch) return
                model.dataRevision++
                // 若当前选中桌属于该组，则一并清空订单状态。
                val group = model._state.value.groupById(groupId)
                // If the group is not found locally, ids is empty. No table is then released and
                // no order is cleared, but the group is still filtered out of the list.
                val ids = group?.tables?.map { e -> e.id }?.toSet() ?: emptySet()
                model._state.update { s ->
                    val clearOrder = s.selectedTableId != null && s.selectedTableId in ids
                    val next = if (clearOrder) model.withOrderStateCleared(s) else s
                    val groups = s.tableGroups.filterNot { tg -> tg.id == groupId }
                    val tables =
                        s.tables.map { t -> if (t.id in ids) model.releasedFromGroup(t) else t }
                    // The copy is built on next, so cleared order fields are kept while the group
                    // and table lists come from s.
                    next.copy(
                        tableGroups = groups,
                        tables = tables,
                        groupClosing = false,
                        groupError = null,
                        groupCloseNotice = notice,
                    )
                }
                model.refreshAfterGroupWrite()
            }
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> {
                // A failure from the current session only ends the close and leaves the group and
                // its tables untouched.
                if (epoch != model.sessionEpoch) return
                model._state.update {
                    it.copy(
                        groupClosing = false,
                        groupError = ErrorMapper.messageOf(result),
                    )
                }
            }
        }
    }
}
