/*
 * Adds one table to an existing group on the server and then applies the outcome to the cashier
 * view model's shared state. Local state changes only if the view model's sessionEpoch still
 * equals the epoch captured when the work was built. On success the returned group is upserted,
 * the table is marked in use under the group, and a refresh follows. On failure a mapped error
 * message is shown and the groups are reloaded. groupTableSubmitting is cleared in both cases.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.TableGroupRepository
import kotlinx.coroutines.flow.update

// 把单张桌 [tableId] 并入已有桌组 [groupId]。成功后本地把该桌 status 置 [TableStatus.InUse]、
// groupId 指向该组，并更新桌组列表。
internal class AddTableToGroupWork(
    private val repository: TableGroupRepository,
    private val groupId: String,
    private val tableId: String,
    private val epoch: Int,
    private val model: CashierViewModel,
) {
    suspend fun run() {
        when (val result = repository.addTable(groupId, tableId)) {
            is ApiResult.Ok -> {
                // A reply that arrives after sessionEpoch has moved on belongs to an earlier
                // session, so it is dropped without touching state.
                if (epoch != model.sessionEpoch) return
                model.dataRevision++
                model._state.update {
                    val updatedGroups = model.upsertGroup(it.tableGroups, result.value)
                    val updatedTables =
                        it.tables.map { t ->
                            if (t.id == tableId) {
                                // Only the matching table changes. For example, with tables A and
                                // B and tableId B, A stays as it is and B gets InUse and this
                                // groupId.
                                t.copy(status = TableStatus.InUse, groupId = groupId)
                            } else {
                                t
                            }
                        }
                    it.copy(
                        tables = updatedTables,
                        tableGroups = updatedGroups,
                        groupTableSubmitting = false,
                        groupError = null,
                    )
                }
                // The refresh runs only on success and only after the local patch has been
                // applied.
                model.refreshAfterGroupWrite()
            }
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> {
                // Errors from a stale session are ignored as well, so an old failure never
                // overwrites the current screen.
                if (epoch != model.sessionEpoch) return
                model._state.update {
                    it.copy(
                        groupTableSubmitting = false,
                        groupError = ErrorMapper.messageOf(result),
                    )
                }
                // Groups are reloaded after a failure as well, so the local list is brought back
                // in line with the repository.
                model.refreshGroups()
            }
        }
    }
}
