/*
 * Sends a request to remove a table from a group and applies the reply only if the session epoch
 * is unchanged. On success, it merges the returned group into state, releases that table and
 * refreshes. Any failure becomes a group error message.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.TableGroupRepository
import kotlinx.coroutines.flow.update

internal suspend fun CashierViewModel.removeTableFromGroupResult(
    repository: TableGroupRepository,
    groupId: String,
    tableId: String,
    epoch: Int,
) {
    val result = repository.removeTable(groupId, tableId)
    // 慢响应已被会话失效/清空吞掉，丢弃
    if (epoch != sessionEpoch) return@removeTableFromGroupResult
    when (result) {
        is ApiResult.Ok -> {
            // Counts this successful write before the state changes.
            dataRevision += 1
            val updatedGroup = result.value
            _state.update {
                // Only the table matching tableId is released; every other table is kept as it is.
                it.copy(
                    tableGroups = upsertGroup(it.tableGroups, updatedGroup),
                    tables = it.tables.map { table ->
                        if (table.id == tableId) releasedFromGroup(table) else table
                    },
                    groupTableSubmitting = false,
                )
            }
            refreshAfterGroupWrite()
        }
        is ApiResult.ApiError -> _state.update { it.copy(groupTableSubmitting = false, groupError = ErrorMapper.messageOf(result)) }
        is ApiResult.Network -> _state.update { it.copy(groupTableSubmitting = false, groupError = ErrorMapper.messageOf(result)) }
        is ApiResult.Parse -> _state.update { it.copy(groupTableSubmitting = false, groupError = ErrorMapper.messageOf(result)) }
    }
}
