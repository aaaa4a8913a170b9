/*
 * Holds the whole cashier screen state in one immutable data class: the table list with its
 * filters, the menu and deal catalog, the selected table's order and cart, and the transfer and
 * grouping flags. Every property outside the constructor is a getter or lookup that recomputes
 * from the current fields on each read, so nothing is cached and only a new copy changes any
 * result. Table views combine the status tab, area, banquet event and search text. Order getters
 * combine the loaded order, the selected table's currentOrderId and the local cart to pick labels,
 * totals and checkout eligibility.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.ui.common.PinyinSearch
import cn.obnetix.merchant.ui.tables.canCreateGroup

/** 收银台总状态。 */
data class CashierUiState(
    val tables: List<TableUi> = emptyList(),
    val filter: TableFilter = TableFilter.All,
    /** 按区域过滤（TableUi.area）；空串 = 全部区域。 */
    val areaFilter: String = "",
    /** 按宴会活动过滤（TableUi.banquetEventId）；空串 = 全部。 */
    val eventFilterId: String = "",
    val eventFilterName: String = "",
    val viewMode: TableViewMode = TableViewMode.Grid,
    val selectedTableId: String? = null,
    val loading: Boolean = true,
    val error: String? = null,
    val search: String = "",
    val loaded: Boolean = false,
    // —— 点餐 ——
    val menuCategories: List<MenuCategoryUi> = emptyList(),
    val menuItems: List<MenuItemUi> = emptyList(),
    val selectedCategoryId: String? = null,
    val menuSearch: String = "",
    val menuLoading: Boolean = false,
    val menuLoaded: Boolean = false,
    val menuError: String? = null,
    val deals: List<DealUi> = emptyList(),
    val dealsLoading: Boolean = false,
    val dealsLoaded: Boolean = false,
    val dealsError: String? = null,
    val dealsSelected: Boolean = false,      // 点餐区当前选中套餐分类
    val dealPicker: DealPickerUi? = null,    // 非 null = 正在选套餐
    val order: OrderUi? = null,
    val orderLoading: Boolean = false,
    val orderError: String? = null,
    val cart: List<CartLine> = emptyList(),
    val flavorPicker: FlavorPickerUi? = null,
    val flavorLoadingId: String? = null,     // 正在为哪个菜品拉规格（转圈提示）
    val soldOut: SoldOutActionUi? = null,
    val openedCapacity: Int? = null,
    val guestCount: Int = 0,
    val submitting: Boolean = false,
    val submitError: String? = null,
    /** 成功提示 */
    val submitNotice: String? = null,
    /** 上次提交结果未确认；此时提交按钮改为「我已核对，确认提交」。 */
    val submitOutcomeUnknown: Boolean = false,
    val orderScope: String = "",
    // 转台
    val transferSheet: TransferSheetUi? = null,   // 非 null = 正在转台
    val transferNotice: String? = null,           // 成功提示
    val tableGroups: List<TableGroupDto> = emptyList(),
    val groupFeatureEnabled: Boolean = false,
    val groupSelectMode: Boolean = false,
    val selectedTableIds: Set<String> = emptySet(),
    val groupSubmitting: Boolean = false,
    val groupError: String? = null,
    // —— 桌台群组维护 ——
    val groupTableSubmitting: Boolean = false,
    val groupClosing: Boolean = false,
    val groupCloseNotice: String? = null,
) {
    // Counts ignore the area, event and search filters, unlike countOf, and a status with no
    // tables is absent from the map rather than mapped to zero.
    val counts: Map<TableStatus, Int> get() = tables.groupingBy { it.status }.eachCount()

    /** 过滤后的展示列表 = 状态Tab ∩ 区域 ∩ 宴会活动 ∩ 搜索词。 */
    val visibleTables: List<TableUi>
        get() {
            // Trimming means a whitespace-only search shows every table; the match is a
            // case-insensitive substring test on the table number only.
            val q = search.trim()
            return tables.filter { t ->
                filter.matches(t.status) &&
                    (areaFilter.isBlank() || t.area == areaFilter) &&
                    (eventFilterId.isBlank() || t.banquetEventId == eventFilterId) &&
                    (q.isEmpty() || t.number.contains(q, ignoreCase = true))
            }
        }

    /** 租户全空：加载完成、无错误、且本门店桌台为 0。 */
    val isEmptyTenant: Boolean get() = loaded && !loading && error == null && tables.isEmpty()

    // Null when no table is selected or when the selected id is no longer in tables after a
    // reload, which makes every getter built on it treat the table as having no order.
    val selectedTable: TableUi? get() = tables.firstOrNull { it.id == selectedTableId }

    /** 可用区域（去重、排序）。 */
    val areas: List<String>
        get() = tables.asSequence().map { it.area }.filter { it.isNotBlank() }
            .distinct().sorted().toList()

    /** 某状态计数（叠加区域与活动过滤）。 */
    fun countOf(filter: TableFilter): Int =
        tables.count {
            // Same test as visibleTables but without the search term, so tab counts do not shrink
            // while the user types.
            filter.matches(it.status) &&
                (areaFilter.isBlank() || it.area == areaFilter) &&
                (eventFilterId.isBlank() || it.banquetEventId == eventFilterId)
        }

    val groupSelectionCount: Int get() = selectedTableIds.size

    // The rule for which selections may form a group lives entirely in canCreateGroup.
    val canCreateTableGroup: Boolean get() = canCreateGroup(selectedTableIds)

    fun groupForTable(tableId: String): TableGroupDto? {
        val t = tables.firstOrNull { it.id == tableId } ?: return null
        // Yields null when the table is unknown, has no groupId, or its group is not in
        // tableGroups.
        val gid = t.groupId ?: return null
        return groupById(gid)
    }

    fun groupById(groupId: String): TableGroupDto? = tableGroups.firstOrNull { it.id == groupId }

    /** 本地按名（含拼音）过滤。 */
    val visibleMenuItems: List<MenuItemUi>
        get() {
            val q = menuSearch.trim()
            // A blank search returns menuItems itself instead of a filtered list.
            return if (q.isEmpty()) menuItems
            else menuItems.filter { PinyinSearch.default.matches(it.name, q) }
        }

    // Separates a menu that loaded with no items from one that is still loading or failed,
    // mirroring isEmptyTenant.
    val menuEmpty: Boolean get() = menuLoaded && !menuLoading && menuError == null && menuItems.isEmpty()

    val hasDeals: Boolean get() = deals.isNotEmpty()

    /** 已有订单则为「加菜」，否则新下单。 */
    val hasExistingOrder: Boolean get() = order != null || selectedTable?.currentOrderId != null

    /** 所选桌台已有后端订单（购物车草稿不算）。 */
    val selectedTableHasOrder: Boolean get() = selectedTable?.currentOrderId != null

    /** 转台目标 = 除源台外的全部桌台。 */
    val transferTargets: List<TableUi>
        get() = transferSheet?.let { s -> tables.filter { it.id != s.sourceTableId } } ?: emptyList()

    /** 可结账 = 有单、未在提交、未付清、未关闭/取消且非宴会单。 */
    val canCheckout: Boolean
        get() = hasExistingOrder && !submitting &&
            order?.payStatus != "success" &&
            order?.status != "closed" && order?.status != "cancelled" &&
            order?.banquetEventId == null

    /** 按钮文案：结果未确认 → 「我已核对，确认提交」；已有订单 → 「加菜」；否则「下单」。 */
    val submitLabel: String
        get() = when {
            // The branch order matters: an unconfirmed previous submit overrides the add-dish
            // label even when an order exists.
            submitOutcomeUnknown -> "我已核对，确认提交"
            hasExistingOrder -> "加菜"
            else -> "下单"
        }

    /** 本次累计（已下 + 购物车）。 */
    val cartTotalCents: Long
        get() {
            // 已下部分取行合计与订单总额的较大值
            val submittedFromLines = order?.lines?.sumOf { it.unitPriceCents * it.quantity } ?: 0L
            // Takes the larger of the summed lines and the order total, e.g. lines summing 3000
            // with a total of 2800 give 3000, and an order with no lines but a total of 5000 gives
            // 5000.
            val submitted = maxOf(submittedFromLines, order?.totalAmountCents ?: 0L)
            // Cart lines are added at unit price times quantity, deal child lines included, unlike
            // cartCount.
            return submitted + cart.sumOf { it.unitPriceCents * it.quantity }
        }

    /** 本次会话刚开台，但桌台尚无订单号且还没拿到 order。 */
    val hasUnsyncedOpen: Boolean
        get() = openedCapacity != null && selectedTable?.currentOrderId == null && order == null

    /** 订单未拿到：无订单、无已下单据、购物车为空、非加载中且无错误。 */
    val showEmptyOrderHint: Boolean
        get() = order == null && selectedTable?.currentOrderId == null && cart.isEmpty() &&
            !orderLoading && orderError == null

    /** 角标数 = 购物车菜品数量（不含套餐子行）。 */
    val cartCount: Int get() = cart.filterNot { it.isDealChild }.sumOf { it.quantity }

    /** 某菜品的可编辑行：优先无口味/无备注的行，否则取唯一一行；套餐父/子行除外。 */
    fun editableLineOf(menuItemId: String): CartLine? {
        // Deal parent and child lines are excluded, so a dish that sits in the cart only inside a
        // deal has no editable line.
        val lines = cart.filter { it.menuItemId == menuItemId && !it.isDealChild && !it.isDealParent }
        // With two customized lines and no plain one, e.g. the same dish in two flavors,
        // singleOrNull gives null.
        return lines.firstOrNull { it.flavorOptionIds.isEmpty() && it.remark.isEmpty() }
            ?: lines.singleOrNull()
    }
}
