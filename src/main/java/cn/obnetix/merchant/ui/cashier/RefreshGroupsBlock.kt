/*
 * Fetches table groups, writes only the open ones to state, and sets groupError on failure. A
 * result is dropped if the session epoch or the group feature changed. A result whose data
 * revision is behind marks a pending refresh, and the finally block then runs one more refresh.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.data.TableGroupRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

/**
 * 刷新桌台组，仅保留 open 状态的组。
 *
 * - revision 已落后：标记 pendingGroupsRefresh，结束后再刷一次
 * - 失败时写入 groupError
 */
internal class RefreshGroupsBlock(
    private val repository: TableGroupRepository,
    private val epoch: Int,
    private val viewModel: CashierViewModel,
    private val revision: Int,
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            val r = repository.list()
            applyResult(r)
        } finally {
            viewModel.endInFlightIfCurrent(epoch, "table-groups")
            // isActive belongs to the receiver scope, which is why invoke is a CoroutineScope
            // extension; the follow-up refresh runs only for a live, current, enabled session with
            // a pending flag.
            if (epoch == viewModel.sessionEpoch && isActive && viewModel._state.value.groupFeatureEnabled &&
                viewModel.pendingGroupsRefresh
            ) {
                // The flag is cleared before refreshGroups is called, so one pending request
                // triggers at most one extra refresh here.
                viewModel.pendingGroupsRefresh = false
                viewModel.refreshGroups()
            }
        }
    }

    private fun applyResult(r: ApiResult<List<TableGroupDto>>) {
        if (epoch != viewModel.sessionEpoch) return
        if (!viewModel._state.value.groupFeatureEnabled) return
        // For example, a block built at revision 3 that finishes when dataRevision is 4 discards
        // its result, even on success, and requests a fresh load.
        if (revision != viewModel.dataRevision) {
            viewModel.pendingGroupsRefresh = true
            return
        }
        when (r) {
            is ApiResult.Ok -> {
                // Status must equal "open" exactly. On failure the previously stored groups stay
                // as they were.
                val open = r.value.filter { it.status == "open" }
                viewModel._state.update { it.copy(tableGroups = open) }
            }
            is ApiResult.ApiError -> viewModel._state.update { it.copy(groupError = ErrorMapper.messageOf(r)) }
            is ApiResult.Network -> viewModel._state.update { it.copy(groupError = ErrorMapper.messageOf(r)) }
            is ApiResult.Parse -> viewModel._state.update { it.copy(groupError = ErrorMapper.messageOf(r)) }
        }
    }
}
