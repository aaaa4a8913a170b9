/*
 * Drives the cashier screen's state by creating temporary tables and loading menu items and deals
 * into one MutableStateFlow of CashierUiState. Each action claims an InFlight key before launching
 * in viewModelScope and releases it in finally, so repeated taps during a request are dropped.
 * sessionEpoch is captured before each launch and compared afterwards, so results from an older
 * session are not written into state. loadMenu, onSelectCategory and reloadMenuItems share the
 * "menu" key, so only one menu load runs at a time.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.TableRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel(private val repository: TableRepository) : ViewModel() {

    // 会话代次：异步结果只在代次未变时写回 state
    internal var sessionEpoch: Int = 0

    internal val _state = MutableStateFlow(CashierUiState())

    internal val inFlight = InFlight()

    // 加料组缓存，菜单加载时清空。
    private val flavorCache = mutableMapOf<String, List<FlavorGroupUi>>()


    /**
     * 在 parent 之下创建临时桌台。
     * 成功后刷新桌台列表，反馈走 actionMessage；失败写 error。
     */
    fun createTempTable(parentId: String) {
        // The key includes parentId, so creates under different parents can overlap, while repeats
        // for the same parent are ignored.
        val key = "create-temp:$parentId"
        if (!inFlight.begin(key)) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            try {
                when (val created = repository.createTempTable(parentId)) {
                    // Errors are written without the epoch check; only the success path compares
                    // epochs.
                    !is ApiResult.Ok -> _state.update { it.copy(error = ErrorMapper.messageOf(created)) }
                    is ApiResult.Ok -> if (epoch == sessionEpoch) {
                        _state.update {
                            it.copy(actionMessage = "已增开 ${created.value.tableNumber}")
                        }
                        // 刷新列表让新临时桌台出现
                        val refreshed = repository.list()
                        // The epoch is checked again because the session may change while list()
                        // is suspended.
                        if (epoch == sessionEpoch) {
                            if (refreshed is ApiResult.Ok) {
                                onLoaded(refreshed.value)
                            }
                        }
                    }
                }
            } finally {
                // Releasing in finally keeps the key from staying claimed if a call throws or the
                // coroutine is cancelled.
                inFlight.end(key)
            }
        }
    }

    /**
     * 拉取菜单。已加载且无错误时（非 force）直接返回；菜单在途时不重复拉取。
     */
    fun loadMenu(force: Boolean = false) {
        val current = _state.value
        // With force=false, a menu that was loaded without error is kept; a stored menuError lets
        // the load run again.
        if (!force && current.menuLoaded && current.menuError == null) return

        // The cache is cleared before the in-flight check, so it is emptied even when a running
        // load makes this call return.
        flavorCache.clear()
        if (!inFlight.begin("menu")) return
        val epoch = sessionEpoch
        _state.update {
            it.copy(
                menuLoading = true,
                menuError = null,
            )
        }
        viewModelScope.launch {
            try {
                loadItemsIntoState(_state.value.selectedCategoryId, epoch)
            } finally {
                endInFlightIfCurrent(epoch, "menu")
                // menuLoaded becomes true after every finished attempt, so the flag alone does not
                // mean the load succeeded.
                if (epoch == sessionEpoch) _state.update { it.copy(menuLoading = false, menuLoaded = true) }
            }
        }
    }

    fun retryMenu() {
        val current = _state.value
        // With no categories yet, a full loadMenu runs; otherwise deals are retried only if they
        // failed, then the current page's items are reloaded.
        if (current.menuCategories.isEmpty()) {
            loadMenu()
            return
        }
        if (current.dealsError != null) retryDeals()
        reloadMenuItems()
    }

    /**
     * 单独重试套餐大类。inFlight key "deals" 单飞，在途时不重复发起。
     */
    fun retryDeals() {
        if (!inFlight.begin("deals")) return
        val epoch = sessionEpoch
        viewModelScope.launch {
            try {
                loadDealsIntoState(epoch)
            } finally {
                endInFlightIfCurrent(epoch, "deals")
            }
        }
    }

    /** 选中大类（null=全部；blank 归一为全部）。换 id 即触发 reloadMenuItems 取该类菜品。 */
    fun onSelectCategory(categoryId: String?) {
        // For example, "" or "  " become null, the same as selecting all.
        val normalized = categoryId?.takeIf { it.isNotBlank() }
        // Re-picking the current category while deals are shown still continues, which switches
        // the view back from deals.
        if (_state.value.selectedCategoryId == normalized && !_state.value.dealsSelected) return
        // busy 防重入：菜单加载尚未就绪时不换大类（免引未就绪态）
        if (inFlight.isInFlight("menu")) return
        _state.update {
            it.copy(
                selectedCategoryId = normalized,
                menuItems = emptyList(),
                menuError = null,
                dealsSelected = false,
            )
        }
        reloadMenuItems()
    }

    /**
     * 选中套餐大类。无 deals 数据或正提交时短路。
     */
    fun onSelectDeals() {
        if (_state.value.submitting) return // 提交中禁切套餐
        if (!_state.value.hasDeals) return
        _state.update { it.copy(dealsSelected = true) }
    }

    /**
     * 本地菜名关键词过滤：只更新 menuSearch，不发起任何请求。
     */
    fun onMenuSearch(query: String) {
        _state.update { it.copy(menuSearch = query) }
    }

    /** 按当前 selectedCategoryId 重拉本页菜品。
     *  busy 防重入：菜单已在途时不重拉。 */
    internal fun reloadMenuItems() {
        if (!inFlight.begin("menu")) return
        val epoch = sessionEpoch
        _state.update { it.copy(menuLoading = true, menuError = null) }
        viewModelScope.launch {
            try {
                // Read inside the coroutine, so it sees the category that onSelectCategory has
                // just stored.
                val id = _state.value.selectedCategoryId
                loadItemsIntoState(id, epoch)
            } finally {
                endInFlightIfCurrent(epoch, "menu")
                if (epoch == sessionEpoch) _state.update { it.copy(menuLoading = false, menuLoaded = true) }
            }
        }
    }

}
