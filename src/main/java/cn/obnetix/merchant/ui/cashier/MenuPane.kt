/*
 * Renders the cashier's menu area: a category strip on top, then either a grid of deals or a grid
 * of dishes below it, chosen by CashierUiState.dealsSelected. MenuPane is a stateless view of the
 * state, except for one local value, the dish currently open in the editor. Every user action goes
 * out through callbacks. Picked counts are derived from the cart and passed into each dish card.
 * Tapping a card for editing sets editingItem, which shows DishEditorDialog. The dialog holds its
 * own quantity and remark drafts until confirm sends them through onSetDishQuantity.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.common.ClearableSearchTrailingIcon
import cn.obnetix.merchant.ui.common.EmptyState
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.order.toCardUi
import cn.obnetix.merchant.ui.theme.Dimensions
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.statusIdleBg
import cn.obnetix.merchant.ui.theme.statusIdleFg

/**
 * Each callback defaults to a no-op, so callers only wire the actions they support. The editor
 * dialog is emitted after the Row, so it is not part of the grid layout.
 */
@Composable
fun MenuPane(
    state: CashierUiState,
    baseUrl: String,
    modifier: Modifier = Modifier,
    onSelectCategory: (String?) -> Unit = {},
    onAddDish: (MenuItemUi) -> Unit = {},
    onSetDishQuantity: (MenuItemUi, Int, String) -> Unit = { _, _, _ -> },
    // 套餐 tab
    onSelectDeals: () -> Unit = {},
    onTapDeal: (DealUi) -> Unit = {},
    onRetryDeals: () -> Unit = {},
    // 估清操作（编辑弹窗内）
    onToggleSoldOut: (MenuItemUi) -> Unit = {},
    onDismissSoldOut: () -> Unit = {},
    // 重试
    onRetryMenu: () -> Unit = {},
    // 菜名 / 拼音搜索
    onMenuSearch: (String) -> Unit = {},
) {
    // 正在编辑的菜品；null = 弹窗收起。
    var editingItem by remember { mutableStateOf<MenuItemUi?>(null) }
    // 打开编辑弹窗前先清掉上一次的估清状态。
    val openEditor: (MenuItemUi) -> Unit = {
        onDismissSoldOut()
        editingItem = it
    }
    // menuItemId → 已点数量。
    val pickedCounts = remember(state.cart) { pickedCountsOf(state.cart) }
    // Deal and dish cards share this flag, so ordering is blocked both while a submit is pending
    // and when no table is chosen.
    val canOrderNow = !state.submitting && state.selectedTable != null

    Row(
        modifier
            .fillMaxSize(),
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) lets this column take all the Row's width not used by other children, and
        // fillMaxHeight lets the inner Box weight below split the height.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            MenuSearchBar(state.menuSearch, onMenuSearch)

            Spacer(Modifier.height(10.dp))

            // Category bar and grid share selectedCategoryId and dealsSelected, so the highlighted
            // pill always matches the content below.
            MenuCategoryBar(
                categories = state.menuCategories,
                selectedCategoryId = state.selectedCategoryId,
                dealsSelected = state.dealsSelected,
                showDeals = state.hasDeals,
                onSelectDeals = onSelectDeals,
                onSelectCategory = onSelectCategory,
            )

            Spacer(Modifier.height(10.dp))

            // Deals and dishes use different error rules. Deals keep showing stale cards under a
            // banner, while any menu error replaces the whole dish grid.
            if (state.dealsSelected) {
                // 套餐列表刷新失败但有旧数据：内嵌重试横幅。
                if (state.dealsError != null && state.deals.isNotEmpty()) {
                    RetryBanner(state.dealsError, onRetryDeals)
                    Spacer(Modifier.height(10.dp))
                }
                // weight(1f) hands this Box the height left after the bar, spacer and optional
                // banner, so the lazy grid gets a bounded height.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // Branch order matters. A spinner only shows on a first load with no
                        // error; with no deals, an error wins over the empty hint. For example,
                        // dealsLoading with two cached deals skips to the grid.
                        state.dealsLoading && state.deals.isEmpty() && state.dealsError == null -> LoadingBox()
                        state.dealsError != null && state.deals.isEmpty() -> ErrorBox(state.dealsError, onRetryDeals)
                        state.deals.isEmpty() -> MenuEmptyHint(
                            title = "暂无套餐",
                            hint = "请先在管理端维护套餐",
                        )
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(Dimensions.menuCardMinWidth),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // 用 类型:id 做 key，区分自定义套餐与固定套餐。
                            items(state.deals, key = { "${if (it.isCustom) "custom" else "fixed"}:${it.id}" }) { deal ->
                                DealCard(deal, enabled = canOrderNow, onClick = { onTapDeal(deal) })
                            }
                        }
                    }
                }
            } else {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    when {
                        // Unlike deals, a menu error is checked before any items, so it hides the
                        // grid even when menuItems still holds earlier results.
                        state.menuLoading && state.menuItems.isEmpty() && state.menuError == null -> LoadingBox()
                        state.menuError != null -> ErrorBox(state.menuError, onRetryMenu)
                        state.menuEmpty -> MenuEmptyHint(
                            title = if (state.selectedCategoryId == null) "暂无菜品" else "这个分类还没有菜品",
                            hint = "请先在管理端维护菜单",
                        )
                        // When menuEmpty is false but nothing is visible, items exist yet are all
                        // filtered out by the current query or category, so the hint points at the
                        // search.
                        state.visibleMenuItems.isEmpty() -> MenuEmptyHint(
                            title = "没有找到菜品",
                            hint = "换个菜名，或清空搜索",
                        )
                        else -> LazyVerticalGrid(
                            columns = GridCells.Adaptive(Dimensions.menuCardMinWidth),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Dish ids are used as keys directly, so they must be unique within
                            // visibleMenuItems.
                            items(state.visibleMenuItems, key = { it.id }) { item ->
                                MenuItemCard(item, baseUrl, pickedCounts, canOrderNow, onAddDish, openEditor)
                            }
                        }
                    }
                }
            }
        }

    }

    // 菜品编辑弹窗：按菜 id 从 state 取最新菜品，找不到时沿用点开时的那份。
    val tappedItem = editingItem
    // Re-reading the item from state.menuItems by id makes the dialog show updates, such as a
    // sold-out toggle, made while it is open. The tapped copy is the fallback if the item has left
    // the list.
    val targetItem = tappedItem?.let { target -> state.menuItems.firstOrNull { it.id == target.id } ?: target }
    if (targetItem != null) {
        // A null line means the dish has no editable cart entry, so the drafts below fall back to
        // quantity 1 and an empty remark.
        val targetLine = state.editableLineOf(targetItem.id)
        // soldOut holds a single operation, so its progress and error apply only when that
        // operation's itemId matches this dish.
        val targetSoldOut = state.soldOut?.takeIf { it.itemId == targetItem.id }
        // 按菜 id 记住编辑草稿，配置变更后仍保留。
        var quantity by rememberSaveable(targetItem.id) {
            // The quantity is clamped to at least 1. A cart line of 0 or no line both start the
            // draft at 1, and a line of 3 starts at 3.
            mutableIntStateOf(maxOf(targetLine?.quantity ?: 1, 1))
        }
        // The initial value is read only once per item id. Later cart changes to the remark do not
        // overwrite a draft already saved for the same dish.
        var remark by rememberSaveable(targetItem.id) {
            mutableStateOf(targetLine?.remark ?: "")
        }
        val onQuantityChange: (Int) -> Unit = { v: Int -> quantity = v }
        val onRemarkChange: (String) -> Unit = { v: String -> remark = v }
        // Comparing with true turns a missing operation (null) into false.
        val strSoldOutInFlight = targetSoldOut?.inFlight == true
        val strSoldOutError = targetSoldOut?.error
        val onToggleTargetSoldOut: () -> Unit = { onToggleSoldOut(targetItem) }
        // The draft goes out before the dialog closes. The sold-out state is left as is, unlike
        // the dismiss path.
        val onConfirm: () -> Unit = {
            onSetDishQuantity(targetItem, quantity, remark)
            editingItem = null
        }
        // Closing without confirming drops the drafts' effect and also clears any sold-out
        // progress or error shown in the dialog.
        val onCloseEditor: () -> Unit = {
            editingItem = null
            onDismissSoldOut()
        }
        DishEditorDialog(
            item = targetItem,
            quantity = quantity,
            remark = remark,
            onQuantityChange = onQuantityChange,
            onRemarkChange = onRemarkChange,
            soldOutInFlight = strSoldOutInFlight,
            soldOutError = strSoldOutError,
            onToggleSoldOut = onToggleTargetSoldOut,
            onConfirm = onConfirm,
            onDismiss = onCloseEditor,
            maxQuantity = maxDishEditorQuantity(targetItem),
        )
    }
}

/**
 * 菜单搜索栏：卡片底色、无描边、胶囊圆角，内嵌清除按钮（见 ClearableSearchTrailingIcon）。
 */
@Composable
private fun MenuSearchBar(query: String, onQueryChange: (String) -> Unit) {
    // Fixed at 52dp height, single-line, with the border colors made transparent so only the
    // card-colored pill fill shows. The trailing icon comes from ClearableSearchTrailingIcon built
    // from the current query.
    OutlinedTextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        textStyle = MaterialTheme.typography.bodyMedium,
        placeholder = { Text("搜索菜品") },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = ClearableSearchTrailingIcon(query, onQueryChange),
        singleLine = true,
        shape = RoundedCornerShape(50),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = cardColor,
            unfocusedContainerColor = cardColor,
            disabledContainerColor = cardColor,
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
            disabledBorderColor = Color.Transparent,
        ),
    )
}

/**
 * 分类切换条：FilterChip 胶囊。showDeals 时首位是「套餐」入口。
 */
@Composable
private fun MenuCategoryBar(
    categories: List<MenuCategoryUi>,
    selectedCategoryId: String?,
    dealsSelected: Boolean,
    showDeals: Boolean,
    onSelectDeals: () -> Unit,
    onSelectCategory: (String?) -> Unit,
) {
    // 卡片底色的横向滚动条。
    Surface(color = cardColor) {
        // horizontalScroll comes before padding in the chain, so the padding scrolls with the
        // chips rather than framing the viewport.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The deals pill only appears when showDeals is true. It is highlighted from
            // dealsSelected alone, regardless of selectedCategoryId.
            if (showDeals) {
                MenuPill(label = "套餐", selected = dealsSelected, onClick = onSelectDeals)
            }
            // "All" is selected only when deals are off and no category is set. Tapping it sends
            // null, the same value MenuPane treats as no category filter.
            MenuPill(label = "全部", selected = !dealsSelected && selectedCategoryId == null) {
                onSelectCategory(null)
            }
            categories.forEach { category ->
                MenuPill(
                    label = category.name,
                    selected = !dealsSelected && selectedCategoryId == category.id,
                ) { onSelectCategory(category.id) }
            }
        }
    }
}

@Composable
private fun MenuPill(label: String, selected: Boolean, onClick: () -> Unit) {
    // The border is transparent in both states, so selection is shown only by the container and
    // label colors.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, style = MaterialTheme.typography.labelLarge) },
        shape = RoundedCornerShape(50),
        colors = FilterChipDefaults.filterChipColors(
            containerColor = statusIdleBg,
            labelColor = statusIdleFg,
            selectedContainerColor = brandContainer,
            selectedLabelColor = brandPrimary,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Color.Transparent,
            selectedBorderColor = Color.Transparent,
        ),
    )
}

@Composable
private fun MenuEmptyHint(title: String, hint: String) {
    // fillMaxSize centers the empty state within the weighted Box that the grid would otherwise
    // fill.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        EmptyState(title, hint)
    }
}

/** 菜品卡：点按加入购物车（有口味时先选口味），长按打开编辑弹窗；角标为已点数量。 */
@Composable
private fun MenuItemCard(
    item: MenuItemUi,
    baseUrl: String,
    pickedCounts: Map<String, Int>,
    enabled: Boolean,
    onAdd: (MenuItemUi) -> Unit,
    onEdit: (MenuItemUi) -> Unit,
) {
    cn.obnetix.merchant.ui.order.MenuItemCard(
        card = item.toCardUi(baseUrl, pickedCounts[item.id] ?: 0),
        onClick = { onAdd(item) },
        onLongClick = { onEdit(item) },
        enabled = enabled,
    )
}
