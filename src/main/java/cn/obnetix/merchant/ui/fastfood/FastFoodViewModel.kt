/*
 * Backs the fast-food ordering screen with one MutableStateFlow of FastFoodUiState that every
 * loader updates through copy. On creation it reads the tea-fee config (only when a shop
 * repository is given), the menu and today's order count. loadMenu fetches categories, then items
 * for the selected category, then deals, all in one coroutine. Boolean in-flight flags, set before
 * launching, drop overlapping calls. retryMenu and onSelectCategory reuse these loaders rather
 * than starting their own requests. The cart (dishes with flavours, fixed and custom deals, each
 * deal changing as a unit), the dish editor and sold-out toggle, the queue order (an unknown
 * outcome locks ordering), cancel with the close of the unpaid order, and the done step (queue
 * number, countdown to the next order, ticket reprint) follow below.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CustomMealDealGroupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderDetailDto
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CartLine
import cn.obnetix.merchant.ui.cashier.DealGroupOptionUi
import cn.obnetix.merchant.ui.cashier.DealGroupUi
import cn.obnetix.merchant.ui.cashier.DealPickerUi
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.FlavorGroupUi
import cn.obnetix.merchant.ui.cashier.FlavorPickerUi
import cn.obnetix.merchant.ui.cashier.MenuCategoryUi
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.cashier.addFixedDealToCart
import cn.obnetix.merchant.ui.cashier.applyFlavorOption
import cn.obnetix.merchant.ui.cashier.cartKey
import cn.obnetix.merchant.ui.cashier.customDealLines
import cn.obnetix.merchant.ui.cashier.dealOrderInputs
import cn.obnetix.merchant.ui.cashier.maxDishEditorQuantity
import cn.obnetix.merchant.ui.cashier.toUi
import cn.obnetix.merchant.ui.cashier.withDealQuantity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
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
    private val readOrderDetail: suspend (String) -> ApiResult<OrderDetailDto> = { orderId -> queries.detail(orderId) },
    /** 补打号票。 */
    internal val reprintQueueTicket: suspend (String, String) -> ApiResult<PrintResultDto> =
        { orderId, terminalId -> queries.printQueueTicket(orderId, terminalId) },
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
        /** 关单时表示订单已是终态的服务端 message。 */
        private val TERMINAL_ORDER_MESSAGES = listOf(
            "已付款的订单不能直接关闭，请走退款流程",
            "已出餐的订单不能完成；已是最终状态",
            "已报损的订单不能完成；已是最终状态",
        )
    }

    // menuInFlight blocks both loadMenu and onSelectCategory, and dealsInFlight blocks only
    // retryDeals, so a deals retry can run alongside a menu load.
    private var countdownJob: Job? = null
    /** 自定义套餐行 id 序号 —— 同一套餐可多次加购，每份单独成行。 */
    private var customDealSequence = 0
    // 套餐配置弹层 token —— 过期重试/关闭 丢弃该套餐的在途请求，
    // 这样后打开的弹层不会被先打开的弹层的慢响应覆盖。
    private var dealPickerToken = 0
    private var dealsInFlight = false
    /**
     * Stops a second reloadMenuItems call from starting another fetch while one is running; the
     * finally block clears it.
     */
    private var menuInFlight = false
    /**
     * 取号读取代号：进入结果阶段、取消订单时 +1。异步读取回来时核对代号与订单号，
     * 不一致的旧结果直接丢弃——保证取号码结果不会串到当前订单上。
     */
    private var readGeneration = 0
    /**
     * Lives outside the state flow; it is set before launch and cleared in finally, so any
     * outcome, even an exception, lets the next load start.
     */
    private var statsInFlight = false

    // All writes go through update on this flow, and the UI reads the read-only state view.
    internal val _state = MutableStateFlow(FastFoodUiState())
    val state: StateFlow<FastFoodUiState> = _state.asStateFlow()

    init {
        loadTeaFeeConfig()
    }

    /**
     * Keyed by menu item id. Only non-blank names found in state items or returned by the
     * repository are stored here, never the fallback text, so a name that failed to resolve is
     * requested again next time.
     */
    private val itemNameCache: MutableMap<String, String> = LinkedHashMap()
    /**
     * Flavor groups keyed by menu item id, kept in memory for the life of the ViewModel; tapDish
     * reads this to skip a fetch. It is written after every successful load.
     */
    private val flavorCache: MutableMap<String, List<FlavorGroupUi>> = LinkedHashMap()
    /**
     * Holds the ids of items whose flavor load is still running. If add returns false, a repeat
     * tap on the same item is dropped until the finally block removes the id.
     */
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
            when (val config = repository.info()) {
                is ApiResult.Ok -> {
                    val cfg = config.value
                    _state.update {
                        it.copy(
                            teaFeeEnabled = cfg.teaFeeEnabled,
                            teaFeeCents = cfg.teaFeeCents,
                        )
                    }
                }
                else -> Unit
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


    /** Opens the meal-deal browse surface. */
    fun onSelectDeals() {
        val snapshot = _state.value
        // Ignored while creating is set or when there are no deals, so deals mode is never opened
        // on an empty list.
        if (snapshot.creating) return
        if (!snapshot.hasDeals) return
        _state.update { cur ->
            cur.copy(
                    dealsSelected = true,
            )
        }
    }

    // ---- Search --------------------------------------------------------------

    fun onSearch(query: String) {
        _state.update {
            // A blank query keeps dealsSelected as it was: "" leaves deals open, while "bur"
            // closes them.
            it.copy(
                    menuSearch = query,
                    // If the user types, leave deals mode and start searching.
                    dealsSelected = if (query.isBlank()) it.dealsSelected else false,
            )
        }
    }

    /** Reloads the menu items for the selected category. */
    private fun reloadMenuItems() {
        if (menuInFlight) return
        menuInFlight = true
        _state.update { it.copy(menuLoading = true, menuError = null) }
        viewModelScope.launch {
            try {
                // The category is read inside the coroutine, so the fetch uses whatever is
                // selected when it runs.
                val categoryId = _state.value.selectedCategoryId
                loadItemsIntoState(categoryId)
            } finally {
                // Runs even after an exception or cancellation, so loading never stays stuck and
                // menuLoaded records that an attempt finished.
                menuInFlight = false
                _state.update { it.copy(menuLoading = false, menuLoaded = true) }
            }
        }
    }

    private suspend fun loadItemsIntoState(categoryId: String?) {
        when (val result = menu.items(categoryId = categoryId)) {
            is ApiResult.Ok -> {
                // Ranks items by category position, then sortOrder, then name. Items in an
                // unlisted category get Int.MAX_VALUE and sort last. With categories [A, B], an
                // item in B with sortOrder 1 comes after an item in A with sortOrder 5.
                val categoryOrder = _state.value.categories.mapIndexed { index, category -> category.id to index }.toMap()
                val orderedItems = result.value
                    .sortedWith(
                        compareBy<MenuItemDto>(
                            { categoryOrder[it.categoryId] ?: Int.MAX_VALUE },
                            { it.sortOrder },
                            { it.name },
                        ),
                    )
                    .map { it.toUi() }
                // If the open editor's item is in the new list, the draft is rebuilt from it
                // through copy; otherwise the draft stays as it was.
                _state.update { current ->
                    val editor = current.editor?.let { draft ->
                        orderedItems.firstOrNull { it.id == draft.itemId }?.let(draft::copy) ?: draft
                    }
                    current.copy(items = orderedItems, menuError = null, editor = editor)
                }
            }

            else -> {
                onMenuFailed(ErrorMapper.messageOf(result))
            }
        }
    }

    private fun onMenuFailed(message: String?) {
        // Clears items so an old list is never shown next to the error.
        _state.update { it.copy(items = emptyList(), menuError = message) }
    }

    // ---- Meal deals ----------------------------------------------------------

    private suspend fun loadDealsIntoState() {
        _state.update {
            it.copy(
                    dealsLoading = true,
                    dealsError = null,
            )
        }
        val fixedDeferred = menu.mealDeals()
        val fixedResult = fixedDeferred
        // A failure in one endpoint does not hide the deals loaded from the other.
        val fixed = when (fixedResult) {
            is ApiResult.Ok -> fixedResult.value.filter { it.isActive }.map { it.toUi() }
            else -> null
        }
        val customDeferred = menu.customMealDeals()
        val customResult = customDeferred
        val custom = when (customResult) {
            is ApiResult.Ok -> customResult.value.filter { it.isActive }.map { it.toUi() }
            else -> null
        }
        // Only one message is shown, and a fixed-deal error takes precedence over a custom-deal
        // error.
        val errorMessage = when {
            fixedResult !is ApiResult.Ok -> ErrorMapper.messageOf(fixedResult)
            customResult !is ApiResult.Ok -> ErrorMapper.messageOf(customResult)
            else -> null
        }
        // Fixed deals come first, then custom deals; a failed source adds nothing.
        val combined = (fixed ?: emptyList()) + (custom ?: emptyList())
        // dealsSelected turns false when no deals loaded.
        _state.update {
            it.copy(
                    dealsLoading = false,
                    dealsLoaded = true,
                    deals = combined,
                    dealsError = if (errorMessage != null) errorMessage else null,
                    dealsSelected = it.dealsSelected && combined.isNotEmpty(),
            )
        }
    }

    // ==================== 待结账购物车 ====================

    /** 点套餐：固定套餐直接进购物车；自定义套餐先弹出套餐配置弹层。 */
    fun tapDeal(deal: DealUi) {
        val current = _state.value
        if (current.creating) return
        // 单层：已有弹层时的 tap 是误触 —— 丢弃，绝不覆盖开着的那套 groups/selections。
        if (current.dealPicker != null) return
        // Custom deals need their option groups loaded before anything can be added, but fixed
        // deals need nothing more.
        if (deal.isCustom) openDealPicker(deal) else addFixedDeal(deal)
    }

    /** 固定套餐：成套一行进购物车，固定不可编辑。 */
    private fun addFixedDeal(deal: DealUi) {
        _state.update {
            // The existing createError is kept only while createOutcomeUnknown is set, and it is
            // cleared otherwise.
            it.copy(
                cart = addFixedDealToCart(it.cart, deal),
                // 购物车变了，当前态盒不再描述这笔结果。
                createError = if (it.createOutcomeUnknown) it.createError else null,
            )
        }
    }

    /** 拉自定义套餐的可选项开弹层。 */
    private fun openDealPicker(deal: DealUi) {
        // 已有弹层就不再开 —— 绝不覆盖正在收集的 groups/selections。
        if (_state.value.dealPicker != null) return
        // The token is bumped before the loading picker is published, so a fetch from any earlier
        // picker no longer matches.
        dealPickerToken++
        val token = dealPickerToken
        _state.update { it.copy(dealPicker = DealPickerUi(deal = deal, loading = true)) }
        viewModelScope.launch { fetchDealPicker(deal, token) }
    }

    /** 弹层里重试可选项拉取。 */
    fun retryDealPicker() {
        val current = _state.value.dealPicker ?: return
        // This stops a second concurrent fetch for the same picker.
        if (current.loading) return
        dealPickerToken++
        val token = dealPickerToken
        // Setting loading and clearing error together also blocks toggles until the new options
        // arrive.
        _state.update { it.copy(dealPicker = it.dealPicker?.copy(loading = true, error = null)) }
        viewModelScope.launch { fetchDealPicker(current.deal, token) }
    }

    /** 关闭套餐配置弹层、丢弃本次选择。 */
    fun dismissDealPicker() {
        // 令所有在途拉取作废，保持关闭即关闭。
        dealPickerToken++
        _state.update { it.copy(dealPicker = null) }
    }

    /** 在套餐配置弹层里翻转 [menuItemId] 在 [groupId] 下的勾选。
     *
     * 加载中和拉取失败时丢弃。成员不在该组或已达组最多选的点击也被拒。 */
    fun toggleDealOption(groupId: String, menuItemId: String) {
        if (_state.value.creating) return
        _state.update { current ->
            val picker = current.dealPicker ?: return@update current
            if (picker.loading || picker.error != null) return@update current
            val group = picker.groups.firstOrNull { it.id == groupId } ?: return@update current
            if (group.options.none { it.menuItemId == menuItemId }) return@update current
            // With effectiveMax 2 and {a,b} selected, tapping a gives {b}, and tapping c is
            // rejected because 2 ≥ 2. Deselecting is always allowed, even when the group is full.
            val selected = picker.selectedIds(groupId)
            val next = when {
                menuItemId in selected -> selected - menuItemId
                selected.size >= group.effectiveMax -> return@update current
                else -> selected + menuItemId
            }
            // Only this group's entry in the selections map is replaced, and other groups keep
            // their picks.
            current.copy(dealPicker = picker.copy(selections = picker.selections + (groupId to next)))
        }
    }

    /** 确认弹层里的选择：展开成行进购物车。 */
    fun confirmDealSelection() {
        val current = _state.value
        if (current.creating) return
        val picker = current.dealPicker ?: return
        if (!picker.canConfirm) return
        // Chosen options follow group order, then option order within each group.
        val chosen = picker.groups.flatMap { group ->
            group.options.filter { picker.isSelected(group.id, it.menuItemId) }
        }
        addCustomDeal(picker.deal, chosen)
        // The picker closes only after the lines are in the cart, so the deal is never lost
        // between the two steps.
        _state.update { it.copy(dealPicker = null) }
    }

    /** 把自定义套餐一份的可选项加进购物车。 */
    private fun addCustomDeal(deal: DealUi, chosen: List<DealGroupOptionUi>) {
        // The counter is incremented before use, so the first custom deal gets 1, and no sequence
        // number repeats within this instance.
        customDealSequence++
        val lines = customDealLines(deal, chosen, customDealSequence)
        _state.update {
            it.copy(
                cart = it.cart + lines,
                // 购物车变了，当前态盒不再描述这笔结果。
                createError = if (it.createOutcomeUnknown) it.createError else null,
            )
        }
    }

    /** 该异步结果是否仍属当前的套餐配置弹层与加载。 */
    private fun isCurrentDealPicker(dealId: String, token: Int): Boolean =
        token == dealPickerToken && _state.value.dealPicker?.deal?.id == dealId

    // ---- deal picker ----

    private suspend fun fetchDealPicker(deal: DealUi, token: Int) {
        val groupsResult = menu.customDealGroups(deal.id)
        if (!isCurrentDealPicker(deal.id, token)) return

        if (groupsResult !is ApiResult.Ok) {
            setDealPickerError(deal.id, token, ErrorMapper.messageOf(groupsResult))
            return
        }

        val groups = mutableListOf<DealGroupUi>()
        for (group in groupsResult.value) {
            val itemsResult = menu.customDealGroupItems(group.id)
            // This check runs after each group's request too, so a superseded fetch stops partway
            // through without touching state.
            if (!isCurrentDealPicker(deal.id, token)) return

            if (itemsResult !is ApiResult.Ok) {
                setDealPickerError(deal.id, token, ErrorMapper.messageOf(itemsResult))
                return
            }

            val options = mutableListOf<DealGroupOptionUi>()
            for (item in itemsResult.value) {
                options.add(resolveDealOption(item))
            }
            // The first option for each menuItemId is kept, so items A, B, A become options A and
            // B.
            val distinct = options.distinctBy { it.menuItemId }
            groups.add(group.toUi(distinct))
        }

        if (!isCurrentDealPicker(deal.id, token)) return

        // The update changes nothing if the picker was closed or now shows a different deal.
        _state.update { s ->
            val picker = s.dealPicker ?: return@update s
            if (picker.deal.id != deal.id) return@update s

            // Keep only selections that still match an option of the loaded groups.
            val selections = picker.selections.mapValues { (groupId, ids) ->
                val valid = groups.firstOrNull { it.id == groupId }?.options?.map { it.menuItemId } ?: emptyList()
                // With selections {g1: {A, C}} and loaded g1 options A and B, this gives {g1:
                // {A}}. A group missing from the loaded list ends up with an empty set, which
                // filterValues then drops.
                ids.filter { it in valid }.toSet()
            }.filterValues { it.isNotEmpty() }

            s.copy(
                dealPicker = picker.copy(
                    groups = groups,
                    selections = selections,
                    loading = false,
                    error = null,
                ),
            )
        }
    }

    private fun setDealPickerError(dealId: String, token: Int, message: String) {
        if (!isCurrentDealPicker(dealId, token)) return
        _state.update { s ->
            val picker = s.dealPicker ?: return@update s
            if (picker.deal.id != dealId) return@update s
            s.copy(dealPicker = picker.copy(loading = false, error = message))
        }
    }

    private suspend fun resolveDealOption(dto: CustomMealDealGroupItemDto): DealGroupOptionUi {
        // Lookup order is the DTO's non-blank name, the cache, items already in state, and finally
        // a repository call.
        val direct = dto.itemName?.takeIf { it.isNotBlank() } ?: itemNameCache[dto.menuItemId]
        if (direct != null) {
            return DealGroupOptionUi(dto.menuItemId, direct)
        }

        val alreadyLoaded = _state.value.items.firstOrNull { it.id == dto.menuItemId }?.name
        if (!alreadyLoaded.isNullOrBlank()) {
            itemNameCache[dto.menuItemId] = alreadyLoaded
            return DealGroupOptionUi(dto.menuItemId, alreadyLoaded)
        }

        // A failed or blank repository result falls back to a fixed name.
        val resolved = (menu.itemName(dto.menuItemId) as? ApiResult.Ok)?.value?.takeIf { it.isNotBlank() }
        if (resolved != null) {
            itemNameCache[dto.menuItemId] = resolved
        }
        return DealGroupOptionUi(dto.menuItemId, resolved ?: "\u672a\u77e5\u83dc\u54c1")
    }


    fun openDishEditor(item: MenuItemUi) {
        val current = _state.value
        // Opening is blocked during order creation or a pending sold-out call, so the editor is
        // not swapped out mid-request.
        if (current.creating || current.soldOutInFlight) return
        val existing = dishLineOf(current, item.id)
        // An existing line of 5 with a maximum of 3 opens at 3; with no line the editor opens at
        // 1.
        val qty = (if (existing != null) existing.quantity else 1)
            .coerceIn(1, maxDishEditorQuantity(item))
        // Capped at 200 characters to match the limit setEditorRemark enforces.
        val remark = (existing?.remark ?: "").take(200)
        _state.update {
            it.copy(
                editor = FastFoodDishEditorUi(item = item, quantity = qty, remark = remark),
                soldOutError = null,
            )
        }
    }

    fun setEditorQuantity(quantity: Int) {
        _state.update { state ->
            val editor = state.editor ?: return@update state
            // Clamped against the latest menu entry, so a stock change since opening narrows the
            // allowed range.
            val item = itemForEditor(state, editor)
            state.copy(
                editor = editor.copy(quantity = quantity.coerceIn(1, maxDishEditorQuantity(item))),
            )
        }
    }

    fun setEditorRemark(remark: String) {
        // Over-long input is ignored rather than truncated, so the field keeps its last accepted
        // value.
        if (remark.length > 200) return
        _state.update { state ->
            val editor = state.editor ?: return@update state
            state.copy(editor = editor.copy(remark = remark))
        }
    }

    fun confirmDishEditor() {
        val current = _state.value
        if (current.creating) return
        val editor = current.editor ?: return
        val item = itemForEditor(current, editor)
        // If the item became unavailable after the editor opened, confirming does nothing and the
        // editor stays open.
        if (!item.available) return
        val quantity = editor.quantity.coerceIn(1, maxDishEditorQuantity(item))
        val remark = editor.remark.trim().take(200)
        _state.update { state ->
            val existing = dishLineOf(state, item.id)
            // The editor sets the quantity rather than adding to it: a line of 2 confirmed with 4
            // becomes 4.
            val nextCart = if (existing != null) {
                state.cart.map { line ->
                    if (line.lineId == existing.lineId) {
                        line.copy(
                            quantity = quantity,
                            remark = remark,
                            stockLimit = item.stockLimit ?: line.stockLimit,
                        )
                    } else {
                        line
                    }
                }
            } else {
                state.cart + CartLine(
                    lineId = cartKey(item.id, emptyList(), ""),
                    menuItemId = item.id,
                    name = item.name,
                    unitPriceCents = item.priceCents,
                    quantity = quantity,
                    stockLimit = item.stockLimit,
                    remark = remark,
                )
            }
            state.copy(
                editor = null,
                cart = nextCart,
                soldOutError = null,
                createError = if (state.createOutcomeUnknown) state.createError else null,
            )
        }
    }

    fun dismissDishEditor() {
        _state.update { it.copy(editor = null, soldOutError = null) }
    }

    // Prefers the current menu entry; falls back to the snapshot the editor was opened with.
    private fun itemForEditor(state: FastFoodUiState, editor: FastFoodDishEditorUi): MenuItemUi =
        state.items.firstOrNull { it.id == editor.itemId } ?: editor.item

    private fun dishLineOf(state: FastFoodUiState, menuItemId: String): CartLine? =
        state.cart.firstOrNull { it.menuItemId == menuItemId && !it.isDealChild && !it.isDealParent }

    fun toggleSoldOut() {
        val current = _state.value
        if (current.soldOutInFlight) return
        val editor = current.editor ?: return
        val target = itemForEditor(current, editor)
        // The new sold-out value is the inverse of availability: an available item gets marked
        // sold out, and vice versa.
        val newSoldOut = target.available
        // The flag is set before launching, so a second call returns early until the request
        // finishes.
        _state.update { it.copy(soldOutInFlight = true, soldOutError = null) }
        viewModelScope.launch {
            val result = menu.setItemSoldOut(target.id, newSoldOut)
            if (result is ApiResult.Ok) {
                _state.update { it.copy(soldOutInFlight = false, soldOutError = null) }
                // Reloads the menu so the item's availability reflects the server after the
                // change.
                reloadMenuItems()
            } else {
                _state.update {
                    // On failure the editor stays open and shows the mapped error message.
                    it.copy(soldOutInFlight = false, soldOutError = ErrorMapper.pageMessage(result))
                }
            }
        }
    }

    fun tapDish(item: MenuItemUi) {
        // Ignored for unavailable dishes, during order creation, while a picker is open, or while
        // this same item's flavors are loading.
        if (!item.available || _state.value.creating) return
        if (_state.value.flavorPicker != null) return
        if (_state.value.flavorLoadingId == item.id) return
        val cached = flavorCache[item.id]
        if (cached != null) {
            openFlavorsOrAdd(item, cached)
        } else {
            fetchFlavors(item)
        }
    }

    fun retryFlavors() {
        val picker = _state.value.flavorPicker ?: return
        if (picker.loading) return
        fetchFlavors(picker.item)
    }

    fun dismissFlavorPicker() {
        _state.update { it.copy(flavorPicker = null) }
    }

    fun selectFlavorOption(groupId: String, optionId: String) {
        _state.update { state ->
            state.copy(flavorPicker = state.flavorPicker?.let { applyFlavorOption(it, groupId, optionId) })
        }
    }

    fun confirmFlavors() {
        val picker = _state.value.flavorPicker ?: return
        // The picker is cleared before the dish is added, using the picker's selections captured
        // above.
        if (!picker.canConfirm) return
        _state.update { it.copy(flavorPicker = null) }
        addDishWithFlavor(
            item = picker.item,
            flavorText = picker.flavorText,
            optionIds = picker.flavorOptionIds,
            adjustCents = picker.adjustCents,
        )
    }


    private fun fetchFlavors(item: MenuItemUi) {
        if (!flavorRequests.add(item.id)) return
        _state.update {
            it.copy(flavorLoadingId = item.id)
        }
        viewModelScope.launch {
            try {
                when (val outcome = menu.flavors(item.id)) {
                    is ApiResult.Ok -> {
                        // Groups with no options are dropped. An item whose groups are all empty
                        // then counts as having no flavors and goes straight into the cart.
                        val groups = outcome.value.map { it.toUi() }.filter { it.options.isNotEmpty() }
                        flavorCache[item.id] = groups
                        if (groups.isEmpty()) {
                            _state.update { it.copy(flavorPicker = null, flavorLoadingId = null) }
                            // This makes the same call addDish makes, with no text, no options and
                            // no price adjustment.
                            addDishWithFlavor(item = item, flavorText = "", optionIds = emptyList(), adjustCents = 0L)
                        } else {
                            _state.update { current ->
                                // Keep only earlier selections for this item that the loaded groups still offer.
                                val previous = current.flavorPicker
                                    ?.takeIf { it.item.id == item.id }
                                    ?.selections
                                    .orEmpty()
                                    .mapValues { (groupId, ids) ->
                                        ids.filter { id ->
                                            groups.firstOrNull { it.id == groupId }?.options?.any { option ->
                                                option.id == id
                                            } == true
                                        }.toSet()
                                    }
                                    .filterValues { it.isNotEmpty() }
                                // The picker opens with loading false and no error. The loading
                                // marker is cleared in the same update, so collectors never see
                                // both at once.
                                current.copy(
                                    flavorPicker = FlavorPickerUi(item, groups, previous, false, null),
                                    flavorLoadingId = null,
                                )
                            }
                        }
                    }

                    else -> _state.update {
                        // Any result other than Ok opens the picker with the mapped error message.
                        // The dish is not added in this case.
                        it.copy(
                            flavorPicker = FlavorPickerUi(
                                item = item,
                                loading = false,
                                error = ErrorMapper.messageOf(outcome),
                            ),
                            flavorLoadingId = null,
                        )
                    }
                }
            } finally {
                // This runs even if the coroutine is cancelled, so the item can be requested again
                // later.
                flavorRequests.remove(item.id)
            }
        }
    }

    /**
     * Uses groups the caller already has. For example, an empty list adds the dish plain, while
     * two groups open the picker with no selections.
     */
    private fun openFlavorsOrAdd(item: MenuItemUi, groups: List<FlavorGroupUi>) {
        if (groups.isEmpty()) {
            addDishWithFlavor(item = item, flavorText = "", optionIds = emptyList(), adjustCents = 0L)
            return
        }
        _state.update { it.copy(flavorPicker = FlavorPickerUi(item, groups, emptyMap())) }
    }

    fun addDish(item: MenuItemUi) {
        addDishWithFlavor(item = item, flavorText = "", optionIds = emptyList(), adjustCents = 0L)
    }

    private fun addDishWithFlavor(
        item: MenuItemUi,
        flavorText: String,
        optionIds: List<String>,
        adjustCents: Long,
    ) {
        // Unavailable items are ignored. So are adds made while an order is being created, checked
        // against the current state value.
        if (!item.available || _state.value.creating) return
        val flavor = flavorText.trim()
        // The key is built from the item id and the chosen option ids only. Two adds with the same
        // options but different flavorText therefore merge, and the line keeps the first text.
        val lineId = cartKey(item.id, optionIds, "")
        _state.update { current ->
            val existing = current.cart.firstOrNull { it.lineId == lineId }
            // The item's current stock limit wins, and the existing line's limit is the fallback.
            // For example, with a limit of 3, a line at 2 goes to 3, and a line at 3 stays
            // unchanged.
            val cap = item.stockLimit ?: existing?.stockLimit
            when {
                existing != null -> {
                    if (cap == null || existing.quantity < cap) {
                        current.copy(
                            cart = current.cart.map {
                                if (it.lineId == lineId) it.copy(quantity = it.quantity + 1) else it
                            },
                            // A create error is kept only while the outcome of the last create is unknown.
                            createError = if (current.createOutcomeUnknown) current.createError else null,
                        )
                    } else {
                        current
                    }
                }

                // A new line is not created when the cap is zero or below. A null cap means no
                // limit.
                cap != null && cap < 1 -> current

                else -> current.copy(
                    cart = current.cart + CartLine(
                        lineId = lineId,
                        menuItemId = item.id,
                        name = item.name,
                        unitPriceCents = item.priceCents + adjustCents,
                        quantity = 1,
                        stockLimit = cap,
                        flavorText = flavor,
                        flavorOptionIds = optionIds,
                        priceAdjustCents = adjustCents,
                    ),
                    createError = if (current.createOutcomeUnknown) current.createError else null,
                )
            }
        }
    }

    /**
     * Deal child lines cannot be bumped on their own. Unlike an add, this leaves createError as it
     * is.
     */
    fun increment(lineId: String) {
        if (_state.value.creating) return
        _state.update { current ->
            val line = current.cart.firstOrNull { it.lineId == lineId } ?: return@update current
            when {
                line.isDealChild -> current
                // The whole cart and the new quantity go to withDealQuantity, and its returned
                // cart replaces the current one. No stock cap is checked on this path here.
                line.isDealParent -> current.copy(cart = withDealQuantity(current.cart, lineId, line.quantity + 1))
                else -> {
                    // Only the limit stored on the line is used, not the menu item's current
                    // limit.
                    val cap = line.stockLimit
                    if (cap == null || line.quantity < cap) {
                        current.copy(
                            cart = current.cart.map {
                                if (it.lineId == lineId) it.copy(quantity = it.quantity + 1) else it
                            },
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }


    fun decrement(lineId: String) {
        // Cart edits are ignored while creating is true.
        if (_state.value.creating) return
        _state.update {
            val line = it.cart.find { l -> l.lineId == lineId } ?: return@update it
            if (line.isDealChild) return@update it // 仅父行可调
            // The whole cart goes to withDealQuantity so the group changes as one unit; a parent
            // at quantity 1 passes 0 here, and what happens then is up to withDealQuantity.
            if (line.isDealParent) {
                // 套餐组作单元：整组数量 -1
                val newQty = line.quantity - 1
                it.copy(cart = withDealQuantity(it.cart, lineId, newQty))
            } else {
                // A plain line at quantity 3 becomes 2, while a line at 1 or less is removed.
                val newCart = if (line.quantity <= 1) it.cart.filterNot { l -> l.lineId == lineId }
                else it.cart.map { l -> if (l.lineId == lineId) l.copy(quantity = l.quantity - 1) else l }
                it.copy(cart = newCart)
            }
        }
    }

    fun loadTodayOrderCount() {
        // 重入守护：丢弃同时在飞的重复请求
        if (statsInFlight) return
        statsInFlight = true
        _state.update { it.copy(todayCountLoading = true) }
        viewModelScope.launch {
            try {
                when (val r = stats.todayOrderCount()) {
                    is ApiResult.Ok -> _state.update { it.copy(todayOrderCount = r.value, todayCountLoading = false) }
                    else -> _state.update { it.copy(todayCountLoading = false) }
                }
            } finally {
                statsInFlight = false
            }
        }
    }

    fun setGuestCount(count: Int) {
        // Clamped to 1..50, so 0 becomes 1 and 80 becomes 50.
        _state.update { it.copy(guestCount = count.coerceIn(1, 50)) }
    }

    fun startCheckout() {
        val st = _state.value
        // Repeated taps during creation, or calls outside the Menu step, do nothing.
        if (st.creating || st.step != FastFoodStep.Menu) return
        // 下单结果未知：不允许再下单，只能去订单列表核对
        if (st.createOutcomeUnknown) {
            _state.update {
                it.copy(createError = UNKNOWN_CREATE_MESSAGE)
            }
            return
        }
        if (st.cart.isEmpty()) {
            _state.update { it.copy(createError = EMPTY_CART_MESSAGE) }
            return
        }
        // 上一张未付款单还在（orderId 未清）：拦住，不再下新单
        if (st.orderId != null) {
            _state.update { it.copy(createError = DANGLING_ORDER_MESSAGE) }
            return
        }
        // 购物车转下单明细
        val inputs = dealOrderInputs(st.cart)
        // creating is set before launch, so a second startCheckout returns at the guard above.
        _state.update { it.copy(creating = true, createError = null) }
        viewModelScope.launch {
            // guestCount comes from the snapshot st, so a change made during the request does not
            // affect this order.
            val result = orders.placeQueueOrder(inputs, st.guestCount)
            when (result) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        creating = false, orderId = result.value.id, createError = null,
                        createOutcomeUnknown = false, step = FastFoodStep.Checkout
                    )
                }
                // 确定未下单 → 可重试
                is ApiResult.ApiError -> _state.update {
                    it.copy(creating = false, createError = ErrorMapper.messageOf(result))
                }
                // 结果未知（单可能已建）→ 锁死下单，提示去订单列表核对
                is ApiResult.Network, is ApiResult.Parse -> _state.update {
                    it.copy(
                        creating = false, createOutcomeUnknown = true,
                        createError = UNKNOWN_CREATE_MESSAGE
                    )
                }
            }
        }
    }

    fun acknowledgeUnknownCreate() {
        // Clears only the flag and the message; orderId and the cart stay as they are.
        if (!_state.value.createOutcomeUnknown) return
        _state.update {
            it.copy(createOutcomeUnknown = false, createError = null)
        }
    }


    /**
     * 支付完成后调用：进入结果阶段，清掉点餐与关单状态，带入支付金额与打印结果，
     * 启动倒计时并开始读取取号码。
     */
    fun onCheckoutPaid(payment: FastFoodPayment) {
        val current = _state.value
        val id = current.orderId ?: return
        if (current.step == FastFoodStep.Done) return   // 幂等：已进入结果阶段就不再重置
        // Any running countdown is cancelled and cleared before startCountdown runs, so only the
        // job started here stays referenced.
        countdownJob?.cancel()
        countdownJob = null
        _state.update {
            it.copy(
                cart = emptyList(), createError = null, cancelError = null,
                step = FastFoodStep.Done, paidCents = payment.paidCents,
                paidEstimated = payment.estimated, receiptResult = payment.receiptResult,
                ticketResult = payment.ticketResult,
                queueNumber = "", queueNumberLoading = true, queueNumberError = null,
                reprinting = false, reprintError = null, reprintNotice = null,
            )
        }
        startCountdown()
        // Bumping the generation before launching makes any earlier read still in flight stale.
        // The captured value lets the coroutine compare its own number: if a read holds 3 and a
        // later bump moves the counter to 4, that reply is dropped.
        readGeneration += 1
        val generation = readGeneration
        viewModelScope.launch { readQueueNumber(id, generation) }
    }

    /**
     * 重新读取取号码：正在读取时忽略；沿用当前读取代号重发订单详情。
     */
    fun retryQueueNumber() {
        val current = _state.value
        val id = current.orderId ?: return
        if (current.queueNumberLoading) return
        _state.update { it.copy(queueNumberLoading = true, queueNumberError = null) }
        // The retry reuses the current generation, so it stays valid until the next payment or
        // cancel bumps the counter.
        viewModelScope.launch { readQueueNumber(id, readGeneration) }
    }

    /** 读取订单详情中的取号码；代号或订单已变化则丢弃结果，号码为空时提示未下发。 */
    private suspend fun readQueueNumber(orderId: String, generation: Int) {
        val result = readOrderDetail(orderId)
        // Both checks run after the suspend returns, because a payment, a cancel or a new order
        // may have changed state meanwhile.
        if (generation != readGeneration) return
        if (_state.value.orderId != orderId) return
        if (result is ApiResult.Ok) {
            val code = result.value.queueNumber
            _state.update {
                it.copy(
                    queueNumber = code, queueNumberLoading = false,
                    queueNumberError = if (code.isBlank()) QUEUE_NUMBER_MISSING else null,
                )
            }
        } else {
            _state.update { it.copy(queueNumberLoading = false, queueNumberError = ErrorMapper.messageOf(result)) }
        }
    }

    // ---------- 结算中：取消订单 ----------

    /**
     * 结算中取消订单：回到点餐界面，使在途的取号读取失效，并关闭未支付的订单；
     * 没有订单号时直接清掉本地订单号。
     */
    fun cancelOrder() {
        val current = _state.value
        if (current.step != FastFoodStep.Checkout) return
        val id = current.orderId
        // Cancelling invalidates any queue-number read still in flight for this order.
        readGeneration += 1
        _state.update {
            it.copy(
                step = FastFoodStep.Menu, creating = false, createError = null,
                cancelError = null,
            )
        }
        // A null or blank id is only cleared locally, and no close request is sent.
        if (id.isNullOrBlank()) {
            _state.update { it.copy(orderId = null) }
            return
        }
        closeUnpaidOrder(id)
    }

    /** 关单失败后重试关单；正在关单时不重复发起。 */
    fun retryCancelOrder() {
        val current = _state.value
        val id = current.orderId ?: return
        // A retry is allowed only back on the menu, after a failed close, with no close already
        // running.
        if (current.step != FastFoodStep.Menu ||
            current.cancelError == null ||
            current.closingOrder
        ) return
        closeUnpaidOrder(id)
    }

    /** 关闭未支付快餐单；服务端回报订单已是终态也按成功处理，释放订单号。 */
    private fun closeUnpaidOrder(id: String) {
        _state.update { it.copy(closingOrder = true, cancelError = null) }
        viewModelScope.launch {
            val result = queries.close(id)
            when {
                // An error meaning the order is already gone or final counts as a successful
                // close, which frees the order id.
                result is ApiResult.ApiError && isOrderAlreadyTerminal(result) -> {
                    releaseIfSameOrder(id)
                }
                result is ApiResult.Ok -> releaseIfSameOrder(id)
                else -> _state.update {
                    it.copy(
                        closingOrder = false,
                        cancelError = CLOSE_FAILED_PREFIX + ErrorMapper.messageOf(result),
                    )
                }
            }
        }
    }

    /** 当前订单仍是这张时清掉订单号与取消错误；否则只结束关单状态，不动当前界面。 */
    private fun releaseIfSameOrder(orderId: String) {
        _state.update {
            // The order may have been replaced while the close ran, so only a matching id is
            // cleared.
            if (it.orderId == orderId) {
                it.copy(
                    orderId = null, closingOrder = false, cancelError = null,
                )
            } else {
                it.copy(
                    closingOrder = false,
                )
            }
        }
    }

    /** 服务端终态关单错误：404/40400 视为订单已不存在，400 仅匹配列出的终态 message。 */
    private fun isOrderAlreadyTerminal(error: ApiResult.ApiError): Boolean =
        when {
            // A 404 or code 40400 counts regardless of the message, while a 400 counts only if its
            // message contains one of the listed texts.
            error.http == 404 || error.code == ApiCode.NOT_FOUND -> true
            error.http == 400 -> TERMINAL_ORDER_MESSAGES.any { error.message.contains(it) }
            else -> false
        }


    /**
     * Counts down one step per second from NEXT_ORDER_SECONDS; with 3, the display shows 3, 2, 1, 0 and then
     * moves to the next order.
     */
    private fun startCountdown() {
        // Cancels any earlier countdown, so only one loop ever writes the countdown field.
        countdownJob?.cancel()
        _state.update { it.copy(countdownSeconds = NEXT_ORDER_SECONDS) }
        countdownJob = viewModelScope.launch {
            var remaining = NEXT_ORDER_SECONDS
            // Waits before the first decrement, so the starting value shows for a full second.
            delay(COUNTDOWN_TICK_MILLIS)
            while (true) {
                remaining -= 1
                _state.update { it.copy(countdownSeconds = remaining) }
                if (remaining <= 0) {
                    nextOrder()
                    return@launch
                }
                delay(COUNTDOWN_TICK_MILLIS)
            }
        }
    }

    fun cancelCountdown() {
        // Does nothing when no countdown is tracked, leaving state untouched.
        if (countdownJob == null) return
        countdownJob?.cancel()
        countdownJob = null
        _state.update { it.copy(countdownSeconds = 0) }
    }

    fun onNextOrder() {
        // Cancels first, so the loop cannot also call nextOrder and reset twice.
        countdownJob?.cancel()
        countdownJob = null
        nextOrder()
    }

    private fun nextOrder() {
        countdownJob = null
        // Makes every reprint started before this point drop its result.
        readGeneration++
        _state.update { it.copy(step = FastFoodStep.Menu, cart = emptyList(),
            createError = null, cancelError = null, countdownSeconds = 0,
            queueNumber = "", queueNumberLoading = false, queueNumberError = null,
            orderId = null, paidCents = 0L, paidEstimated = false, receiptResult = null, ticketResult = null,
            reprinting = false, reprintError = null, reprintNotice = null) }
        // 立即刷新今日单数
        loadTodayOrderCount()
    }

    fun reprintTicket() {
        val s = _state.value
        val oid = s.orderId ?: return
        // Ignores repeat taps while a reprint is in flight.
        if (s.reprinting) return
        val gen = readGeneration
        _state.update { it.copy(reprinting = true, reprintError = null, reprintNotice = null) }
        viewModelScope.launch {
            val res = terminals.withTerminal { reprintQueueTicket(oid, it.orEmpty()) }
            // Drops the result if the order changed during the terminal call; nextOrder has
            // already cleared the reprinting flag.
            if (gen != readGeneration || _state.value.orderId != oid) return@launch
            when (res) {
                is ApiResult.Ok -> {
                    val pr = res.value
                    if (pr.ok) {
                        _state.update { it.copy(reprinting = false, ticketResult = pr,
                            reprintNotice = REPRINTED_NOTICE, reprintError = null) }
                    } else {
                        // Falls back to a default message when the printer's error is blank.
                        _state.update { it.copy(reprinting = false, ticketResult = pr,
                            reprintError = pr.error.ifBlank { "号票补打失败" }, reprintNotice = null) }
                    }
                }
                else -> _state.update { it.copy(reprinting = false,
                    reprintError = ErrorMapper.messageOf(res)) }
            }
        }
    }

}
