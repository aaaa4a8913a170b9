/*
 * Creates a group on the server from the chosen tables and, if the session is unchanged, applies
 * the result locally. Member tables are marked in use under the new group's id, the group is
 * upserted, group-select mode and its selection are reset, and groupSubmitting is cleared. A full
 * refresh is then requested. pendingTablesRefresh is set first if a tables load is already in
 * flight. Failures within the same session clear groupSubmitting and show a mapped error.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.TableGroupRepository
import kotlinx.coroutines.flow.update

// 用 [tableIds] 创建名为 [name] 的新桌组。
internal class CreateTableGroupWork(
    private val repository: TableGroupRepository,
    private val tableIds: List<String>,
    private val name: String,
    private val epoch: Int,
    private val model: CashierViewModel,
) {
    suspend fun run() {
        when (val result = repository.create(tableIds, name)) {
            is ApiResult.Ok -> {
                // A result from an earlier session is dropped so it cannot rewrite the tables now
                // shown.
                if (epoch != model.sessionEpoch) return
                model.dataRevision++
                // 乐观遮罩：成员桌标 InUse 且 groupId 指新组，并退出选桌并组状态。
                model._state.update {
                    val updatedTables =
                        it.tables.map { t ->
                            if (t.id in tableIds) {
                                // The id comes from the server's reply, not the request. For
                                // example, tableIds [T1, T2] with a returned group G7 gives T1 and
                                // T2 groupId G7, and all other tables stay unchanged.
                                t.copy(status = TableStatus.InUse, groupId = result.value.id)
                            } else {
                                t
                            }
                        }
                    it.copy(
                        tables = updatedTables,
                        tableGroups = model.upsertGroup(it.tableGroups, result.value),
                        groupSelectMode = false,
                        selectedTableIds = emptySet(),
                        groupSubmitting = false,
                        groupError = null,
                    )
                }
                // tables 请求仍在进行时，标记待其结束后再补拉一次。
                if (model.inFlight.isInFlight("tables")) {
                    // The check happens before refresh is called, because that in-flight load may
                    // have started before the group existed.
                    model.pendingTablesRefresh = true
                }
                // Unlike the add and close paths, this success path calls refresh rather than
                // refreshAfterGroupWrite.
                model.refresh()
            }
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> {
                // Same-session failures end the submit but keep group-select mode and the current
                // selection.
                if (epoch != model.sessionEpoch) return
                model._state.update {
                    it.copy(
                        groupSubmitting = false,
                        groupError = ErrorMapper.messageOf(result),
                    )
                }
            }
        }
    }
}
