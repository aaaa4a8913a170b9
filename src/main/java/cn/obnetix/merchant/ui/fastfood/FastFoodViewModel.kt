/*
 * Backs the fast-food ordering screen with one MutableStateFlow of FastFoodUiState that every
 * loader updates through copy. On creation it reads the tea-fee config (only when a shop
 * repository is given), the menu and today's order count. loadMenu fetches categories, then items
 * for the selected category, then deals, all in one coroutine. Boolean in-flight flags, set before
 * launching, drop overlapping calls. retryMenu and onSelectCategory reuse these loaders rather
 * than starting their own requests.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderDetailDto
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.FlavorGroupUi
import cn.obnetix.merchant.ui.cashier.MenuCategoryUi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 快餐页的 ViewModel：菜单分类与菜品、套餐、快餐单。
 */
class FastFoodViewModel(
    private val menu: MenuRepository,
    private val orders: OrderRepository,
    private val queries: OrderQueryRepository,
    private val terminals: TerminalRepository,
    private val stats: StatsRepository,
    /** 读单详情。 */
    private val readOrderDetail: suspend (String) -> ApiResult<OrderDetailDto> = { orderId -> queries.orderDetail(orderId) },
    /** 补打号票。 */
    internal val reprintQueueTicket: suspend (String, String) -> ApiResult<PrintResultDto> =
        { printer, orderId -> queries.reprintQueueTicket(printer, orderId) },
    /** 店铺配置（茶位费）；为 null 时不读配置。 */
    private val shop: ShopRepository? = null,
) : ViewModel() {

    companion object {
        const val CLOSE_FAILED_PREFIX = "未付款快餐单未能取消："
        const val COUNTDOWN_TICK_MILLIS = 1000L
        const val DANGLING_ORDER_MESSAGE = "上一张未付款快餐单还没关掉，请先点「重试关单」"
        const val EMPTY_CART_MESSAGE = "请先选择菜品"
        const val NEXT_ORDER_SECONDS = 3
        const val QUEUE_NUMBER_MISSING = "服务端还没下发号票号"
        const val REPRINTED_NOTICE = "号票已补打"
        const val UNKNOWN_CREATE_MESSAGE = "下单结果未知，请到订单列表核对未付款单"
        private val TERMINAL_ORDER_MESSAGES = listOf("已关台", "已取消", "已结算")
    }

    // menuInFlight blocks both loadMenu and onSelectCategory, and dealsInFlight blocks only
    // retryDeals, so a deals retry can run alongside a menu load.
    private var countdownJob: Job? = null
    private var customDealSequence = 0
    private var dealPickerToken = 0
    private var dealsInFlight = false
    private var menuInFlight = false
    private var readGeneration = 0
    private var statsInFlight = false

    // All writes go through update on this flow, and the UI reads the read-only state view.
    internal val _state = MutableStateFlow(FastFoodUiState())
    val state: StateFlow<FastFoodUiState> = _state.asStateFlow()

    init {
        loadTeaFeeConfig()
    }

    private val itemNameCache: MutableMap<String, String> = LinkedHashMap()
    private val flavorCache: MutableMap<String, List<FlavorGroupUi>> = LinkedHashMap()
    private val flavorRequests: MutableSet<String> = LinkedHashSet()

    // Initializers run in declaration order, so the menu and count loads start only after the
    // caches above exist.
    init {
        loadMenu()
        loadTodayOrderCount()
    }

    /** 读茶位费配置；未注入 [shop] 时跳过。 */
    private fun loadTeaFeeConfig() {
        // Without a shop repository no coroutine is launched and the tea-fee fields keep their
        // defaults.
        val repository = shop ?: return
        viewModelScope.launch {
            when (val config = repository.config()) {
                is ApiResult.Ok -> {
                    val cfg = config.value
                    _state.update {
                        it.copy(
                            taglocalEnabled = cfg.taglocalEnabled,
                            taglocalFee = cfg.taglocalFee?.setScale(2, java.math.RoundingMode.HALF_UP),
                            taglocalKeyword = cfg.taglocalKeyword,
                        )
                    }
                }
                is ApiResult.Failed -> Unit
            }
        }
    }

    /**
     * 拉菜单分类；成功后按当前所选分类拉菜品，再拉套餐。
     * 无论成败，结束时都清掉加载中标记并记为已加载。
     */
    fun loadMenu(force: Boolean = false) {
        // A running load wins even over force = true, so the second call simply returns.
        if (menuInFlight) return
        // A plain call reloads only when nothing has loaded yet or the last load left menuError
        // set.
        if (!force && _state.value.menuLoaded && _state.value.menuError == null) return
        // The flag is set before launch so a second call made before the coroutine starts is still
        // rejected.
        menuInFlight = true
        _state.update {
            it.copy(
                menuLoading = true,
                menuError = null,
            )
        }
        viewModelScope.launch {
            try {
                val res = menu.categories()
                // Returning here still runs the finally block, so a failed load is also marked
                // menuLoaded.
                if (res !is ApiResult.Ok) {
                    onMenuFailed(ErrorMapper.messageOf(res))
                    return@launch
                }
                // Categories are shown by sortOrder, so orders 3, 1, 2 display as 1, 2, 3.
                val categories = res.value
                    .sortedBy { it.sortOrder }
                    .map { MenuCategoryUi(it.id, it.name) }
                _state.update { it.copy(categories = categories) }
                // Items are read for the current selection, then deals are loaded, one after the
                // other in the same coroutine.
                loadItemsIntoState(_state.value.selectedCategoryId)
                loadDealsIntoState()
            } finally {
                // Runs on success, failure and cancellation, clearing both the flag and the
                // spinner.
                menuInFlight = false
                _state.update { it.copy(menuLoading = false, menuLoaded = true) }
            }
        }
    }

    fun retryMenu() {
        val s = _state.value
        // With no categories there is nothing to pick items from, so the whole menu is reloaded.
        if (s.categories.isEmpty()) {
            loadMenu()
            return
        }
        // Deals are retried only after a deals error, while items are always reloaded.
        if (s.dealsError != null) retryDeals()
        reloadMenuItems()
    }

    fun retryDeals() {
        if (dealsInFlight) return
        dealsInFlight = true
        viewModelScope.launch {
            try {
                loadDealsIntoState()
            } finally {
                dealsInFlight = false
            }
        }
    }

    /**
     * 切换菜单分类（空白视为 null）；菜单加载中时忽略。
     */
    fun onSelectCategory(categoryId: String?) {
        // A blank id such as " " becomes null.
        val normalized = categoryId?.takeIf { it.isNotBlank() }
        // Re-selecting the current category is ignored unless the deals view is showing, in which
        // case it switches back to items.
        if (!_state.value.dealsSelected && _state.value.selectedCategoryId == normalized) return
        if (menuInFlight) return
        // Old items and errors are cleared first so the previous category's dishes are not shown
        // while the reload runs.
        _state.update {
            it.copy(
                selectedCategoryId = normalized,
                items = emptyList(),
                menuError = null,
                dealsSelected = false,
            )
        }
        reloadMenuItems()
    }

}
