/*
 * Lays out the tables pane inside the shared navigation rail, driven by one CashierUiState
 * snapshot. Every user action goes back out through the callback parameters, which all default to
 * no-ops. The column stacks, from top to bottom: the header, a filter card, the notices, an
 * optional strip of pinned cards, a retry banner, a body that fills the remaining height, and the
 * group selection bar. The screen keeps no state of its own beyond one remembered tap handler.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.Terminal
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.cashier.TableFilter
import cn.obnetix.merchant.ui.cashier.TableMapView
import cn.obnetix.merchant.ui.cashier.TableUi
import cn.obnetix.merchant.ui.cashier.TableViewMode
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.cardColor

// Tables screen: rail scaffold with the header, the filter surface, notices, the top cards strip,
// the table views and the group selection bar.
@Composable
fun TablesScreen(
    state: CashierUiState,
    session: Session,
    terminal: Terminal,
    shopName: String,
    modifier: Modifier = Modifier,
    onFilter: (TableFilter) -> Unit = {},
    onAreaFilter: (String) -> Unit = {},
    onFilterEvent: (String, String) -> Unit = { _, _ -> },
    onStartBanquetEvent: (String) -> Unit = {},
    banquetActionMessage: String = "",
    onSearch: (String) -> Unit = {},
    onViewMode: (TableViewMode) -> Unit = {},
    onRefresh: () -> Unit = {},
    onSelect: (TableUi) -> Unit = {},
    onOpenTransfer: (String) -> Unit = {},
    onDismissTransferNotice: () -> Unit = {},
    onOpenOrders: () -> Unit = {},
    onOpenFastFood: () -> Unit = {},
    onOpenSettings: () -> Unit = {},
    banquetEnabled: Boolean = false,
    onOpenBanquetHall: () -> Unit = {},
    banquetEvents: List<BanquetEventDto> = emptyList(),
    onOpenBanquetEvent: (String) -> Unit = {},
    onEnterGroupSelect: () -> Unit = {},
    onCancelGroupSelect: () -> Unit = {},
    onCreateGroup: () -> Unit = {},
    onDismissGroupError: () -> Unit = {},
    onOpenGroup: (String) -> Unit = {},
    onOpenGroupActions: (String) -> Unit = {}
) {
    // The Tables rail entry gets an empty handler because this screen is already that entry.
    RailScaffold(
        session = session,
        terminal = terminal,
        entry = RailEntry.Tables,
        onOpenTables = {},
        onOpenOrders = onOpenOrders,
        onOpenSettings = onOpenSettings,
        modifier = modifier,
        onOpenFastFood = onOpenFastFood
    ) { paneModifier ->
        Column(paneModifier.fillMaxSize()) {
            // onFilter, onViewMode and onEnterGroupSelect are passed only to the header, so those
            // actions can only start there.
            TablesHeader(
                state = state,
                shopName = shopName,
                session = session,
                onRefresh = onRefresh,
                onViewMode = onViewMode,
                onFilter = onFilter,
                banquetEnabled = banquetEnabled,
                onOpenBanquetHall = onOpenBanquetHall,
                onEnterGroupSelect = onEnterGroupSelect
            )
            // The area scroller and the filter bar share one card-coloured surface with a single
            // padding.
            Surface(color = cardColor) {
                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                    AreaScroller(state, onAreaFilter)
                    Spacer(Modifier.height(6.dp))
                    // onFilterEvent also reaches TopCardsStrip as onStartQuick, so both places
                    // call the same handler.
                    FilterBar(state, onFilterEvent, onSearch)
                }
            }
            // The transfer notice and the group error are separate fields, so both can show at
            // once, with the transfer notice on top.
            state.transferNotice?.let { notice ->
                TransferNotice(text = notice, onDismiss = onDismissTransferNotice)
            }
            state.groupError?.let { msg ->
                TransferNotice(text = msg, onDismiss = onDismissGroupError)
            }
            // 置顶：宴会活动与开台组卡片；选台模式下隐藏
            if (!state.groupSelectMode &&
                (banquetEnabled && banquetEvents.isNotEmpty() ||
                    state.groupFeatureEnabled && state.tableGroups.isNotEmpty())
            ) {
                // Each list is checked again because the condition above is an OR. For example, if
                // banquetEnabled is false but group cards exist, the strip still shows, with an
                // empty banquet list.
                TopCardsStrip(
                    banquetEvents = if (banquetEnabled) banquetEvents else emptyList(),
                    tableGroups = if (state.groupFeatureEnabled)
                        groupCards(state.tableGroups, state.tables) else emptyList(),
                    onOpenBanquet = onOpenBanquetEvent,
                    onOpenGroup = onOpenGroup,
                    onGroupMore = onOpenGroupActions,
                    onStartQuick = onFilterEvent,
                    onStartBanquetEvent = onStartBanquetEvent
                )
            }
            // The banner appears only when tables are already loaded. With no tables, ErrorBox in
            // the body reports the error instead, so it never shows twice.
            state.error?.let { err ->
                if (state.tables.isNotEmpty()) RetryBanner(message = err, onRetry = onRefresh)
            }
            // weight(1f) lets the body take all leftover height, which keeps GroupSelectBar pinned
            // at the bottom.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // The first matching branch wins. With loading=true, error set and no tables, the
                // spinner shows rather than the error box.
                when {
                    state.loading && state.tables.isEmpty() -> LoadingBox()
                    // The fallback is needed because state.error is read again here and is not
                    // smart-cast to non-null.
                    state.error != null && state.tables.isEmpty() -> ErrorBox(state.error ?: "", onRefresh)
                    // isEmptyTenant is checked only after loading and error, so an empty tenant is
                    // never reported while a load is running or has failed.
                    state.isEmptyTenant -> CenteredEmptyState("暂无桌位", "请先在管理端添加桌位")
                    // 选台模式：统一用宫格
                    state.groupSelectMode -> TablesGrid(state, onSelect, onOpenTransfer)
                    state.viewMode == TableViewMode.Map -> {
                        // Re-created when state or onSelect changes. A tapped id is looked up in
                        // all tables, not just visibleTables, and an id with no match does
                        // nothing.
                        val onTableTap: (String) -> Unit = remember(state, onSelect) {
                            { tableId: String -> state.tables.firstOrNull { it.id == tableId }?.let(onSelect) }
                        }
                        TableMapView(
                            tables = state.visibleTables, selectedTableId = state.selectedTableId,
                            onTableTap = onTableTap,
                            onOpenTransfer = onOpenTransfer
                        )
                    }
                    // Every mode other than Map and List falls through to the grid.
                    state.viewMode == TableViewMode.List -> TablesList(state, onSelect, onOpenTransfer)
                    else -> TablesGrid(state, onSelect, onOpenTransfer)
                }
            }
            // 选台模式底栏
            if (state.groupSelectMode) {
                // Create is disabled while a submission is in flight, which stops a second group
                // from being created by repeated taps.
                GroupSelectBar(
                    count = state.groupSelectionCount,
                    canCreate = state.canCreateTableGroup && !state.groupSubmitting,
                    onCancel = onCancelGroupSelect,
                    onCreate = onCreateGroup
                )
            }
        }
    }
}
