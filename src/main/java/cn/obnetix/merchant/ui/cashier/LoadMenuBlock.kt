/*
 * Loads menu categories sorted by sortOrder into state, then the selected category's items and the
 * deals, dropping work once the session epoch differs from this block's epoch; every failure kind
 * goes to onMenuFailed.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import kotlinx.coroutines.flow.update

/**
 * 加载菜单分类、当前分类菜品与套餐；finally 中结束加载状态。
 */
internal class LoadMenuBlock(
    private val epoch: Int,
    private val viewModel: CashierViewModel,
) {
    suspend operator fun invoke() {
        try {
            if (epoch != viewModel.sessionEpoch) return
            when (val cats = viewModel.menuRepository.categories()) {
                is ApiResult.Ok -> {
                    // The epoch is checked again after the suspend call, because the session may
                    // have changed while categories were loading.
                    if (epoch != viewModel.sessionEpoch) return
                    val list = cats.value
                        .sortedBy { it.sortOrder }
                        .map { MenuCategoryUi(it.id, it.name) }
                    viewModel._state.update { it.copy(menuCategories = list) }
                    viewModel.loadItemsIntoState(viewModel._state.value.selectedCategoryId, epoch)
                    viewModel.loadDealsIntoState(epoch)
                }
                is ApiResult.ApiError -> viewModel.onMenuFailed(ErrorMapper.messageOf(cats), epoch)
                is ApiResult.Network -> viewModel.onMenuFailed(ErrorMapper.messageOf(cats), epoch)
                is ApiResult.Parse -> viewModel.onMenuFailed(ErrorMapper.messageOf(cats), epoch)
            }
        } finally {
            viewModel.endInFlightIfCurrent(epoch, "menu")
            // Loading flags are reset only for the current session, so a stale run never touches a
            // newer one; menuLoaded becomes true even after a failure.
            if (epoch == viewModel.sessionEpoch) {
                viewModel._state.update { it.copy(menuLoading = false, menuLoaded = true) }
            }
        }
    }
}
