/*
 * Gathers cashier state, the current terminal, the shop name and banquet events, and renders
 * TablesScreen with callbacks that mostly forward to CashierViewModel. Dialogs and sheets are
 * stacked on top of the screen, each shown only while its saveable id or a view-model field is
 * set. Tapping a group card stores its id, which opens the group actions sheet. From that sheet
 * the flow leads either to the add-table dialog or to a "kind:groupId" confirmation. The transfer
 * sheet is different: its visibility lives in the view-model state, not in local state.
 *
 * The rest of the file holds the helpers TablesRoute calls, the stateless TablesScreen with its
 * header, filter row, top cards strip, table views and group selection bar, and the group actions
 * sheet.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.Terminal
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.cashier.OpenTableDialog
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.cashier.TableFilter
import cn.obnetix.merchant.ui.cashier.TableMapView
import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.cashier.TableTransferSheet
import cn.obnetix.merchant.ui.cashier.TableUi
import cn.obnetix.merchant.ui.cashier.TableViewMode
import cn.obnetix.merchant.ui.common.ClearableSearchTrailingIcon
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.order.AddTableToGroupDialog
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusIdleBg
import cn.obnetix.merchant.ui.theme.statusIdleFg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TablesRoute(
  cashierViewModel: CashierViewModel,
  session: Session?,
  shopRepository: ShopRepository,
  terminalRepository: TerminalRepository,
  networkStatus: NetworkStatusController,
  onOpenOrders: () -> Unit = {},
  onOpenFastFood: () -> Unit = {},
  onOpenSettings: () -> Unit = {},
  onOpenOrder: (String) -> Unit = {},
  onOpenGroup: (String) -> Unit = onOpenOrder,
  banquetEnabled: Boolean = false,
  banquetHallRepository: BanquetHallRepository? = null,
  onOpenBanquetHall: () -> Unit = {},
  onOpenBanquetEvent: (String) -> Unit = {},
  onAddTableToGroup: (String, String) -> Unit = { _, _ -> },
  onDissolveGroup: (String) -> Unit = {},
  onCancelGroup: (String) -> Unit = {},
) {
  // Collection is tied to the lifecycle, so state updates pause while the screen is below STARTED.
  val state by cashierViewModel.state.collectAsStateWithLifecycle()
  val terminal by terminalRepository.current.collectAsStateWithLifecycle()
  val coroutineScope = rememberCoroutineScope()
  // These use plain remember, unlike the rememberSaveable ids below, so banquet events and the
  // action message are lost when the activity is recreated.
  val banquetEvents = remember { mutableStateOf<List<BanquetEventDto>>(emptyList()) }
  val banquetActionMessage = remember { mutableStateOf("") }
  // Runs on every ON_RESUME, including the first one after the screen appears.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
    refreshOnResume(cashierViewModel, coroutineScope, banquetHallRepository, banquetEnabled, banquetEvents)
  }
  // Keyed only on the view model instance, so this runs once per instance rather than on every
  // resume.
  LaunchedEffect(cashierViewModel) {
    cashierViewModel.ensureLoaded()
    cashierViewModel.dismissGroupCloseNotice()
  }
  // Re-runs whenever the banquet flag or repository changes, so the view model's group feature
  // always follows banquetEnabled.
  LaunchedEffect(cashierViewModel, banquetEnabled, banquetHallRepository) {
    cashierViewModel.setGroupFeatureEnabled(banquetEnabled)
    loadBanquetEvents(banquetHallRepository, banquetEnabled, banquetEvents)
  }
  // The key never changes, so the effect is registered once while the composable stays in
  // composition. The lambda's last expression must be the DisposableEffectResult, which is why
  // observeNetworkRetry receives the effect scope.
  val observer = remember { Any() }
  DisposableEffect(observer) {
    observeNetworkRetry(networkStatus, observer, cashierViewModel, this)
  }
  // Keyed on tenantId, so switching tenant resets the name to empty before the new lookup
  // finishes.
  var shopName by remember(session?.tenantId) { mutableStateOf("") }
  // With no session, or on any error result, the name stays at its current value, which is empty
  // right after a tenant change.
  LaunchedEffect(shopRepository, session?.tenantId) {
    if (session == null) {
      return@LaunchedEffect
    }
    when (val result = shopRepository.info()) {
      is ApiResult.Ok -> shopName = result.value.shopName
      is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> Unit
    }
  }
  // Table whose open-table dialog is showing.
  val openingTableId = rememberSaveable { mutableStateOf<String?>(null) }
  // Group whose actions sheet is showing.
  val groupActionsId = rememberSaveable { mutableStateOf<String?>(null) }
  // Group whose add-table dialog is showing; it is set from the actions sheet.
  val groupAddId = rememberSaveable { mutableStateOf<String?>(null) }
  // Pending confirmation, stored as "kind:groupId".
  val groupConfirmAction = rememberSaveable { mutableStateOf<String?>(null) }
  // The view-model method references keep this call free of local logic. Only banquet start, table
  // selection and group actions go through the helpers and the local state.
  TablesScreen(
    state = state,
    session = session,
    terminal = terminal,
    shopName = shopName,
    onFilter = cashierViewModel::onFilter,
    onAreaFilter = cashierViewModel::onAreaFilter,
    onFilterEvent = cashierViewModel::onEventFilter,
    onStartBanquetEvent = { eventId -> startBanquetEvent(banquetHallRepository, coroutineScope, cashierViewModel, banquetActionMessage, banquetEnabled, banquetEvents, eventId) },
    banquetActionMessage = banquetActionMessage.value,
    onDismissBanquetActionMessage = { banquetActionMessage.value = "" },
    onSearch = cashierViewModel::onSearch,
    onViewMode = cashierViewModel::onViewMode,
    onRefresh = cashierViewModel::refresh,
    onSelect = { table -> onTableSelected(cashierViewModel, coroutineScope, onOpenOrder, onOpenGroup, openingTableId, table) },
    onOpenTransfer = cashierViewModel::openTransferSheet,
    onDismissTransferNotice = cashierViewModel::dismissTransferNotice,
    onOpenOrders = onOpenOrders,
    onOpenFastFood = onOpenFastFood,
    onOpenSettings = onOpenSettings,
    banquetEnabled = banquetEnabled,
    onOpenBanquetHall = onOpenBanquetHall,
    banquetEvents = banquetEvents.value,
    onOpenBanquetEvent = onOpenBanquetEvent,
    onEnterGroupSelect = cashierViewModel::enterGroupSelectMode,
    onCancelGroupSelect = cashierViewModel::exitGroupSelectMode,
    onCreateGroup = { cashierViewModel.createTableGroup() },
    onDismissGroupError = cashierViewModel::dismissGroupError,
    onOpenGroup = { primaryTableId ->
      if (primaryTableId.isNotBlank()) {
        // A blank primary table id is dropped instead of being passed to navigation.
        onOpenGroup(primaryTableId)
      }
    },
    onOpenGroupActions = { groupId -> groupActionsId.value = groupId },
  )
  // The table is looked up again on every recomposition. If it leaves state.tables, the dialog
  // hides but openingTableId keeps its value.
  val opening = openingTableId.value?.let { openingId ->
    state.tables.firstOrNull { it.id == openingId }
  }
  opening?.let {
    // The dialog reports only the chosen guest count, and handleOpeningAction opens this table
    // with it.
    val onOpeningAction: (Int) -> Unit = { guestCount ->
      handleOpeningAction(cashierViewModel, it, onOpenOrder, openingTableId, guestCount)
    }
    OpenTableDialog(
      table = it,
      onApproval = onOpeningAction,
      onDismiss = { openingTableId.value = null },
    )
  }
  // The card is rebuilt from the current groups and tables, so the sheet closes when its group no
  // longer appears.
  val activeGroupActions = groupActionsId.value?.let { groupId ->
    groupCards(state.tableGroups, state.tables).firstOrNull { it.groupId == groupId }
  }
  // busy covers both adding a table and closing a group, so the sheet sees one flag for either
  // operation.
  activeGroupActions?.let { card ->
    GroupActionsSheet(
      card = card,
      busy = state.groupTableSubmitting || state.groupClosing,
      onAddTable = { openGroupAdd(card.groupId, groupActionsId, groupAddId) },
      onDissolve = { requestGroupDissolve(card.groupId, groupActionsId, groupConfirmAction) },
      onCancel = { requestGroupCancel(card.groupId, groupActionsId, groupConfirmAction) },
      onDismiss = { groupActionsId.value = null },
    )
  }
  // Pick a table to add to the group.
  val activeGroupAdd = groupAddId.value
  // The candidates are recomputed from all tables on every recomposition while the dialog is open.
  activeGroupAdd?.let { groupId ->
    val candidateTables = addableTablesForGroup(state.tables)
    AddTableToGroupDialog(
      candidates = candidateTables,
      onConfirm = { tableId ->
        cashierViewModel.addTableToGroup(groupId, tableId)
        groupAddId.value = null
      },
      onDismiss = { groupAddId.value = null },
    )
  }
  // Confirm before cancelling or dissolving a group.
  groupConfirmAction.value?.let { action ->
    val parts = action.split(':', limit = 2)
    // For example, "cancel:g7" gives kind "cancel" and groupId "g7". limit = 2 keeps any later
    // colons inside the id, and a value with no colon yields an empty groupId.
    val kind = parts.getOrNull(0).orEmpty()
    val groupId = parts.getOrNull(1).orEmpty()
    // Any kind other than "cancel" dissolves the group. The pending action is cleared before the
    // view-model call, so the dialog closes at once.
    AlertDialog(
      onDismissRequest = { groupConfirmAction.value = null },
      confirmButton = {
        TextButton(
          onClick = {
            groupConfirmAction.value = null
            if (kind == "cancel") cashierViewModel.cancelGroup(groupId) else cashierViewModel.dissolveGroup(groupId)
          },
        ) { confirmLabel(kind) }
      },
      dismissButton = {
        TextButton(onClick = { groupConfirmAction.value = null }) { dismissLabel() }
      },
      title = { Text(if (kind == "cancel") "整组撤台" else "解除联台") },
      text = {
        Text(
          if (kind == "cancel") {
            "确定撤掉整组联台吗？组内桌台将全部释放。"
          } else {
            "确定解除这个联台组吗？组内桌台将恢复为单桌。"
          },
        )
      },
    )
  }
  // This sheet is driven by state.transferSheet, so dismissing it goes through the view model.
  state.transferSheet?.let { sheet ->
    val onTransferCreateTemp: (() -> Unit)? = if (sheet.canCreateTemp) {
      {
        // The sheet is dismissed first, then a temporary table is created for the sheet's source
        // table.
        cashierViewModel.dismissTransferSheet()
        cashierViewModel.createTempTable(sheet.sourceTableId)
      }
    } else {
      // A null value is passed when canCreateTemp is false, so TableTransferSheet gets no
      // temp-table callback.
      null
    }
    TableTransferSheet(
      sheet = sheet,
      targets = state.transferTargets,
      onDismiss = cashierViewModel::dismissTransferSheet,
      onRetrySync = cashierViewModel::retryTransferDishes,
      onTransfer = cashierViewModel::onTransferAction,
      onLock = cashierViewModel::toggleTransferLock,
      onMoveQuantity = cashierViewModel::setMoveQuantity,
      onMoveAll = cashierViewModel::selectAllMoveDishes,
      onSelectTarget = cashierViewModel::selectTransferTarget,
      onSubmitMove = cashierViewModel::submitMove,
      onBack = cashierViewModel::backToTransferActions,
      onRequestMerge = cashierViewModel::requestMerge,
      onConfirmMerge = cashierViewModel::confirmMerge,
      onConfirmCancel = cashierViewModel::confirmCancel,
      onCreateTemp = onTransferCreateTemp,
    )
  }
}

/**
 * Uses the same wording as the dialog title for each kind.
 */
@Composable
private fun confirmLabel(kind: String) {
  Text(if (kind == "cancel") "整组撤台" else "解除联台")
}

@Composable
private fun dismissLabel() {
  Text("再想想")
}

/*
 * The helpers TablesRoute calls. refreshOnResume refreshes cashier data and reloads banquet
 * events, observeNetworkRetry registers a network retry hook that refreshes cashier data while the
 * screen is shown, and startBanquetEvent starts an event and reloads. Table taps go through
 * onTableSelected, where tapAction picks one of three paths: toggle group selection, open the
 * group for a primary table, or open a single table, possibly after a guest-count prompt kept in
 * openingTableId. loadBanquetEvents fills shared banquet state, and the group helpers close the
 * action menu before recording the next add or confirm step.
 */

// Refreshes cashier state at once and reloads banquet events in a coroutine; when banquet is
// disabled the reload empties the list instead.
private fun refreshOnResume(
    cashierViewModel: CashierViewModel,
    scope: CoroutineScope,
    banquetHallRepository: BanquetHallRepository?,
    banquetEnabled: Boolean,
    banquetEvents: MutableState<List<BanquetEventDto>>,
) {
    cashierViewModel.refresh()
    scope.launch {
        loadBanquetEvents(
            repository = banquetHallRepository,
            enabled = banquetEnabled,
            banquetEvents = banquetEvents,
        )
    }
}

// The same owner is used for the retry registered here and for the null passed on dispose, which
// unregisters it when the screen leaves composition.
private fun observeNetworkRetry(
    networkStatus: NetworkStatusController,
    retryOwner: Any,
    cashierViewModel: CashierViewModel,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    networkStatus.setRetry(retryOwner) {
        cashierViewModel.refresh()
    }
    return effectScope.onDispose {
        networkStatus.setRetry(retryOwner, null)
    }
}

// Does nothing when no repository is given. On success the event list and cashier state are
// reloaded so the started banquet appears; any failure becomes a user message through
// ErrorMapper.
private fun startBanquetEvent(
    banquetHallRepository: BanquetHallRepository?,
    scope: CoroutineScope,
    cashierViewModel: CashierViewModel,
    banquetActionMessage: MutableState<String>,
    banquetEnabled: Boolean,
    banquetEvents: MutableState<List<BanquetEventDto>>,
    id: String,
) {
    banquetHallRepository?.let { repository ->
        scope.launch {
            when (val result = repository.startEvent(id)) {
                is ApiResult.Ok -> {
                    banquetActionMessage.value = "已开席"
                    loadBanquetEvents(
                        repository = banquetHallRepository,
                        enabled = banquetEnabled,
                        banquetEvents = banquetEvents,
                    )
                    cashierViewModel.refresh()
                }
                else -> banquetActionMessage.value = ErrorMapper.messageOf(result)
            }
        }
    }
}

private suspend fun loadBanquetEvents(
    repository: BanquetHallRepository?,
    enabled: Boolean,
    banquetEvents: MutableState<List<BanquetEventDto>>,
) {
    // With no repository the current list is left as it is, while a disabled feature clears it.
    if (repository == null) return
    if (!enabled) {
        banquetEvents.value = emptyList()
        return
    }
    // A failed call keeps the previous list instead of emptying it.
    when (val result = repository.listEvents()) {
        is ApiResult.Ok -> banquetEvents.value = result.value
        else -> Unit
    }
}

private fun onTableSelected(
    cashierViewModel: CashierViewModel,
    scope: CoroutineScope,
    onOpenOrder: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
    openingTableId: MutableState<String?>,
    table: TableUi,
) {
    // Reads the state value at tap time, so the decision uses the current group mode and feature
    // flag rather than values captured at composition.
    val current = cashierViewModel.state.value
    when (
        table.tapAction(
            groupSelectMode = current.groupSelectMode,
            groupFeatureEnabled = current.groupFeatureEnabled,
        )
    ) {
        TableTapAction.ToggleGroupSelection -> cashierViewModel.toggleGroupSelection(table.id)
        TableTapAction.OpenGroupPrimary -> {
            // Navigation waits for the suspending group lookup, so onOpenGroup runs only after
            // that call returns, with the group's primary table.
            scope.launch {
                val primaryTableId = cashierViewModel.primaryTableIdFor(table.id)
                onOpenGroup(primaryTableId ?: table.id)
            }
        }
        TableTapAction.OpenTable -> {
            cashierViewModel.onSelect(table.id)
            // An idle table without an order asks for the guest count before opening.
            if (table.status == TableStatus.Idle && table.currentOrderId == null) {
                openingTableId.value = table.id
            } else {
                onOpenOrder(table.id)
            }
        }
    }
}

private fun handleOpeningAction(
    cashierViewModel: CashierViewModel,
    opening: TableUi,
    onOpenOrder: (String) -> Unit,
    openingTableId: MutableState<String?>,
    capacity: Int,
) {
    // Opens the table with the entered guest count, clears the id to dismiss the prompt, then
    // navigates; with capacity 4 for table t1, t1 is opened for 4 guests before its order is
    // shown.
    cashierViewModel.openTable(opening.id, capacity)
    openingTableId.value = null
    onOpenOrder(opening.id)
}

private fun openGroupAdd(
    groupId: String,
    groupActionsId: MutableState<String?>,
    groupAddId: MutableState<String?>,
) {
    // Closes the action menu before recording the add step, so the menu and the add dialog are not
    // both set.
    groupActionsId.value = null
    groupAddId.value = groupId
}

// The pending confirmation is stored as "<action>:<groupId>".
private fun requestGroupDissolve(
    groupId: String,
    groupActionsId: MutableState<String?>,
    groupConfirmAction: MutableState<String?>,
) {
    groupActionsId.value = null
    // For group g1 this records dissolve:g1.
    groupConfirmAction.value = "dissolve:$groupId"
}

private fun requestGroupCancel(
    groupId: String,
    groupActionsId: MutableState<String?>,
    groupConfirmAction: MutableState<String?>,
) {
    groupActionsId.value = null
    // Same format with the cancel action, so group g1 records cancel:g1.
    groupConfirmAction.value = "cancel:$groupId"
}

/*
 * Lays out the tables pane inside the shared navigation rail, driven by one CashierUiState
 * snapshot. Every user action goes back out through the callback parameters, which all default to
 * no-ops. The column stacks, from top to bottom: the header, a filter card, the notices, an
 * optional strip of pinned cards, a retry banner, a body that fills the remaining height, and the
 * group selection bar. The screen keeps no state of its own beyond one remembered tap handler.
 */

// Tables screen: rail scaffold with the header, the filter surface, notices, the top cards strip,
// the table views and the group selection bar.
@Composable
fun TablesScreen(
    state: CashierUiState,
    session: Session?,
    terminal: Terminal?,
    shopName: String,
    modifier: Modifier = Modifier,
    onFilter: (TableFilter) -> Unit = {},
    onAreaFilter: (String) -> Unit = {},
    onFilterEvent: (String, String) -> Unit = { _, _ -> },
    onStartBanquetEvent: (String) -> Unit = {},
    banquetActionMessage: String = "",
    onDismissBanquetActionMessage: () -> Unit = {},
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
        selected = RailEntry.Tables,
        onTables = {},
        onOrders = onOpenOrders,
        onSettings = onOpenSettings,
        modifier = modifier,
        onFastFood = onOpenFastFood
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
            // The filter row sits on the same card-coloured surface as the header. onFilterEvent
            // also reaches TopCardsStrip, so both places call the same handler.
            Surface(color = cardColor) {
                TablesFilterRow(state, onAreaFilter, onFilterEvent, onSearch)
            }
            // The transfer notice and the group error are separate fields, so both can show at
            // once, with the transfer notice on top.
            state.transferNotice?.let { notice ->
                TransferNotice(text = notice, onDismiss = onDismissTransferNotice)
            }
            state.groupError?.let { msg ->
                TransferNotice(text = msg, onDismiss = onDismissGroupError)
            }
            if (banquetActionMessage.isNotEmpty()) {
                TransferNotice(text = banquetActionMessage, onDismiss = onDismissBanquetActionMessage)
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
                    events = if (banquetEnabled) banquetEvents else emptyList(),
                    cards = if (state.groupFeatureEnabled)
                        groupCards(state.tableGroups, state.tables) else emptyList(),
                    onOpenEvent = onOpenBanquetEvent,
                    onOpenGroup = onOpenGroup,
                    onOpenActions = onOpenGroupActions,
                    onFilterEvent = onFilterEvent,
                    onStartEvent = onStartBanquetEvent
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
                            onSelect = onTableTap,
                            onLongPress = onOpenTransfer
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

/*
 * Builds the filter bar above the tables view from a CashierUiState. The bar has an optional event
 * chip, a strip of area pills and a table-number search field. It keeps no state of its own apart
 * from the strip's scroll position. Every tap or keystroke goes out through a callback, and the
 * bar only changes when the caller passes a new state. A blank areaFilter means all areas;
 * otherwise areas are matched by exact string.
 */

/**
 * onAreaFilter gets either "" (all areas) or an area name. onFilterEvent gets the current event id
 * and name back when the chip is tapped. onSearch gets the raw text, both from typing and from the
 * clear icon.
 */
@Composable
private fun TablesFilterRow(
    state: CashierUiState,
    onAreaFilter: (String) -> Unit,
    onFilterEvent: (String, String) -> Unit,
    onSearch: (String) -> Unit
) {
    // BoxWithConstraints exposes the width left after the padding, so the area strip can be capped
    // relative to it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
    ) {
        // For example, a 400dp-wide screen loses 32dp of horizontal padding, leaving 368dp, so the
        // area strip may grow to at most 184dp.
        val areaMaxWidth = maxWidth * 0.5f
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 活动快捷筛选 chip。仅当 eventFilterId 非空才显示。
            if (state.eventFilterId.isNotBlank()) {
                // The chip is always drawn as selected, and its label ends in ×. What a tap does
                // with the id and name is decided by the caller.
                TablePill(
                    label = "🏮 ${state.eventFilterName} ×",
                    selected = true,
                    onClick = { onFilterEvent(state.eventFilterId, state.eventFilterName) },
                    areaStyle = true
                )
                // This gap only exists when the chip is shown, so the layout closes up when there
                // is no event filter.
                Spacer(Modifier.width(8.dp))
            }

            // 区域 tab pill — wrap content + 横向滚动；max 不超过 50% 容器。
            if (state.areas.isNotEmpty()) {
                // Capping the width before scrolling makes extra pills scroll inside the strip
                // instead of squeezing the search field. rememberScrollState keeps the scroll
                // offset across recompositions.
                Row(
                    modifier = Modifier
                        .widthIn(max = areaMaxWidth)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // This pill is highlighted whenever areaFilter is blank, and tapping it sends
                    // "" to clear the area filter.
                    TablePill(
                        label = "全部区域",
                        selected = state.areaFilter.isBlank(),
                        onClick = { onAreaFilter("") },
                        areaStyle = true
                    )
                    // Each pill is selected by exact equality with areaFilter. Two areas with the
                    // same name would both light up, and both would send the same value.
                    state.areas.forEach { areaName ->
                        TablePill(
                            label = "$areaName",
                            selected = state.areaFilter == areaName,
                            onClick = { onAreaFilter(areaName) },
                            areaStyle = true
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
            }

            // When areas are shown, the gap before the search field is 8dp plus this 12dp, so
            // 20dp; without areas it is just 12dp. The field's weight(1f) then takes whatever
            // width the chip and the strip leave.
            Spacer(Modifier.width(12.dp))
            // 桌号搜索 — 占满剩余宽度，胶囊样式
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearch,
                placeholder = {
                    Text(
                        "搜索桌号",
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Search,
                        null,
                        tint = inkSecondary,
                        modifier = Modifier.size(18.dp)
                    )
                },
                trailingIcon = ClearableSearchTrailingIcon(
                    value = state.search,
                    onValueChange = onSearch
                ),
                textStyle = MaterialTheme.typography.bodyMedium,
                singleLine = true,
                shape = RoundedCornerShape(50),
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    unfocusedContainerColor = bgColor,
                    focusedContainerColor = bgColor,
                    disabledContainerColor = bgColor,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    disabledBorderColor = Color.Transparent
                )
            )
        }
    }
}

/*
 * Renders the header bar of the tables screen: a title, an optional subtitle built by
 * tablesSubtitle from the shop and cashier names, a tappable count for each TableFilter, and
 * action controls on the right. All values come from CashierUiState and the session, and every
 * user action goes out through a callback, so the header keeps no state of its own. Group-select
 * mode hides the banquet pills and view-mode chips, which leaves only refresh.
 */

/**
 * onOpenBanquetHall defaults to a no-op, so a caller that omits it while banquetEnabled is true
 * still shows that pill, but tapping it does nothing.
 */
@Composable
private fun TablesHeader(
    state: CashierUiState,
    shopName: String,
    session: Session?,
    onRefresh: () -> Unit,
    onViewMode: (TableViewMode) -> Unit,
    onFilter: (TableFilter) -> Unit,
    banquetEnabled: Boolean,
    onOpenBanquetHall: () -> Unit = {},
    onEnterGroupSelect: () -> Unit,
) {
    Surface(color = cardColor, shadowElevation = 0.dp) {
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, top = 12.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the title column all the width the trailing controls leave over, so
            // a long subtitle is ellipsized instead of pushing the buttons off the row.
            Column(Modifier.weight(1f)) {
                Text("桌台", color = inkPrimary, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.headlineSmall)
                val subtitle = tablesSubtitle(shopName, session?.name)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The separator is drawn only when there is a subtitle, so when both names are
                    // blank the filter counts start at the row's left edge.
                    if (subtitle.isNotEmpty()) {
                        Text(subtitle, color = inkSecondary, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall)
                        Text("  |  ", color = Color(0xFFBDBDBD),
                            style = MaterialTheme.typography.labelSmall)
                    }
                    // Shows one label per filter, in enum declaration order, with the active
                    // filter tinted in the brand colour. Tapping a label reports it even if it is
                    // already selected.
                    TableFilter.entries.forEach { f ->
                        val n = state.countOf(f)
                        Text(
                            "${f.label} $n",
                            color = if (state.filter == f) brandPrimary else statusIdleFg,
                            style = MaterialTheme.typography.labelSmall,
                            maxLines = 1,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .clickable { onFilter(f) }
                                .padding(horizontal = 5.dp, vertical = 2.dp),
                        )
                    }
                }
            }
            // Both pills need banquet support and no group-select mode. Once the first pill starts
            // group selection, it and the banquet pill disappear.
            if (banquetEnabled && !state.groupSelectMode) {
                TablePill("联台", false, onEnterGroupSelect, primary = true, modifier = Modifier.width(78.dp), centerLabel = true)
                Spacer(Modifier.width(6.dp))
                TablePill("宴会厅", false, onOpenBanquetHall, primary = true, modifier = Modifier.width(78.dp), centerLabel = true)
                Spacer(Modifier.width(8.dp))
            }
            if (!state.groupSelectMode) {
                TableViewMode.entries.forEach { m ->
                    ViewModeChip(m.label, state.viewMode == m) { onViewMode(m) }
                    Spacer(Modifier.width(6.dp))
                }
            }
            // The refresh button is disabled while state.loading is true, so it cannot start
            // another reload until the current one finishes.
            IconButton(onClick = onRefresh, enabled = !state.loading) { Icon(Icons.Outlined.Refresh, "刷新") }
        }
    }
}

/**
 * Trims both names, drops any that are blank or null, and joins the rest with " · ". For example,
 * ("  Main ", null) gives "门店：Main", and ("", "  ") gives an empty string, which hides the
 * subtitle and its separator in the header.
 */
fun tablesSubtitle(shopName: String, cashierName: String?): String {
    return buildList {
        shopName.trim().ifEmpty { null }?.let { add("门店：$it") }
        cashierName?.trim()?.ifEmpty { null }?.let { add("收银员：$it") }
    }.joinToString(" · ")
}

/*
 * Renders the pill-shaped filter chips for the tables screen. Every chip goes through TablePill,
 * which picks one of three colour palettes from its flags, can centre its label, and draws no
 * visible border. ViewModeChip is the plain form, which keeps all of TablePill's defaults.
 */

// Display label for each table view mode.
private val TableViewMode.label: String
    get() = when (this) {
        TableViewMode.Grid -> "\u7f51\u683c"
        TableViewMode.Map -> "\u5730\u56fe"
        TableViewMode.List -> "\u5217\u8868"
    }

@Composable
private fun ViewModeChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) = TablePill(label = label, selected = selected, onClick = onClick)

/**
 * Draws a fully rounded FilterChip whose look depends on its flags; selection only changes
 * colours, and onClick is passed through without change.
 */
@Composable
private fun TablePill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    primary: Boolean = false,
    modifier: Modifier = Modifier,
    centerLabel: Boolean = false,
    areaStyle: Boolean = false,
) {
    // areaStyle is checked before primary, so when both are true the area palette wins.
    val colors = when {
        areaStyle -> FilterChipDefaults.filterChipColors(
            containerColor = brandContainer,
            labelColor = brandPrimary,
            selectedContainerColor = brandPrimary,
            selectedLabelColor = Color.White,
        )
        // Selected and unselected colours are the same here, so a primary chip looks the same
        // whether or not it is selected.
        primary -> FilterChipDefaults.filterChipColors(
            containerColor = brandPrimary,
            labelColor = Color.White,
            selectedContainerColor = brandPrimary,
            selectedLabelColor = Color.White,
        )
        else -> FilterChipDefaults.filterChipColors(
            containerColor = statusIdleBg,
            labelColor = statusIdleFg,
            selectedContainerColor = brandContainer,
            selectedLabelColor = brandPrimary,
        )
    }
    // RoundedCornerShape(50) means 50 percent corners, which turns the chip into a pill at any
    // size.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            if (centerLabel) {
                // The label Box fills the chip's label width, so centring is only visible when the
                // modifier makes the chip wider than its text.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(label, style = MaterialTheme.typography.labelMedium)
                }
            } else {
                // Default path: the text sits at the chip's normal label position.
                Text(label, style = MaterialTheme.typography.labelMedium)
            }
        },
        modifier = modifier,
        shape = RoundedCornerShape(50),
        colors = colors,
        border = FilterChipDefaults.filterChipBorder(
            enabled = true,
            selected = selected,
            borderColor = Color.Transparent,
            selectedBorderColor = Color.Transparent,
        ),
    )
}

/*
 * Renders the tables screen's top strip, which lays out banquet event cards and table group cards
 * side by side in one scrolling row. Each card gets click lambdas that forward its own ids to the
 * caller's callbacks, so the strip holds no state apart from the scroll position.
 */

// TopCardsStrip: a horizontally scrolling row of banquet event cards and table
// group cards, each wired to its open, filter, start or actions callback.

@Composable
private fun TopCardsStrip(
    events: List<BanquetEventDto>,
    cards: List<TableGroupCardUi>,
    onOpenEvent: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
    onOpenActions: (String) -> Unit,
    onFilterEvent: (eventId: String, eventName: String) -> Unit,
    onStartEvent: (String) -> Unit,
) {
    // With both lists empty nothing is emitted, so no empty padded row takes up space.
    if (events.isEmpty() && cards.isEmpty()) return
    // The remembered scroll state keeps the strip's scroll position across recompositions.
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // All event cards come before any group card.
        events.forEach { ev ->
            val open = remember(onOpenEvent, ev) { { onOpenEvent(ev.id) } }
            // Each remember is keyed on the callback and the item, so a new lambda is made only
            // when either of them changes.
            val filter = remember(onFilterEvent, ev) { { onFilterEvent(ev.id, ev.name) } }
            val start = remember(onStartEvent, ev) { { onStartEvent(ev.id) } }
            BanquetEventCard(ev, open, Modifier.width(280.dp).height(112.dp), filter, start)
        }
        cards.forEach { card ->
            val open = remember(onOpenGroup, card) { { onOpenGroup(card.primaryTableId) } }
            // Opening a group passes its primaryTableId, while the actions callback gets its
            // groupId.
            val act = remember(onOpenActions, card) { { onOpenActions(card.groupId) } }
            // Group cards share the 280 by 112 dp size of the event cards.
            TableGroupCard(card, open, Modifier.width(280.dp).height(112.dp), act)
        }
    }
}

/*
 * Draws the bottom bar used while picking tables for a new group. It is stateless and only forwards
 * clicks to the caller.
 */

// Bottom bar shown while tables are being selected for a new group.
@Composable
private fun GroupSelectBar(
        count: Int,
        canCreate: Boolean,
        onCancel: () -> Unit,
        onCreate: () -> Unit,
) {
    HorizontalDivider()
    Surface(modifier = Modifier.fillMaxWidth(), color = cardColor) {
        Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                    text = "已选 $count 桌",
                    style = MaterialTheme.typography.bodyMedium,
                    color = inkSecondary,
            )
            // The weighted spacer takes all free width, so the count stays at the start and both
            // buttons sit at the end.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onCancel) { Text("取消") }
            Spacer(Modifier.width(8.dp))
            // Whether creation is allowed is decided by the caller through canCreate. The count
            // shows in the label even while the button is disabled.
            Button(onClick = onCreate, enabled = canCreate) {
                Text("创建组 ($count)")
            }
        }
    }
}

/*
 * Renders the cashier's filtered tables either as an adaptive grid or as a single-column
 * list. Both show the empty-filter box instead when no table is visible. Each card's highlight
 * comes from selectionState, so one rule covers both single and group selection. A tap goes to
 * onSelect, and the transfer action (the ⋮ button or a long press) passes the table's id to
 * onOpenTransfer.
 */

@Composable
private fun TablesGrid(
    state: CashierUiState,
    onSelect: (TableUi) -> Unit,
    onOpenTransfer: (String) -> Unit
) {
    // Returning early skips the lazy layout entirely, so an empty filter result shows the
    // placeholder rather than a blank grid.
    if (state.visibleTables.isEmpty()) {
        EmptyFilteredBox()
        return
    }
    // Adaptive columns fit as many 220dp-minimum columns as the width allows: a 700dp grid leaves
    // 660dp inside its padding, which fits two columns but not three (3 × 220 + 2 × 12 = 684dp).
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 220.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by id keeps each card's item state attached to its table when filtering moves it;
        // ids must be unique, because lazy layouts reject duplicate keys.
        items(state.visibleTables, key = { it.id }) { table ->
            TableCard(
                table = table,
                selected = table.selectionState(state),
                onClick = { onSelect(table) },
                onOpenTransfer = { onOpenTransfer(table.id) },
                selectionMode = state.groupSelectMode,
                selectable = table.groupSelectable,
                groupEnabled = state.groupFeatureEnabled
            )
        }
    }
}

// In group select mode a table counts as selected when it is among the chosen ids;
// otherwise only the single selected table does.
private fun TableUi.selectionState(state: CashierUiState): Boolean =
    if (state.groupSelectMode) id in state.selectedTableIds else id == state.selectedTableId

@Composable
private fun TablesList(
    state: CashierUiState,
    onSelect: (TableUi) -> Unit,
    onOpenTransfer: (String) -> Unit
) {
    if (state.visibleTables.isEmpty()) {
        EmptyFilteredBox()
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The list uses the same keys and callbacks as the grid, but draws the cards one per row.
        items(state.visibleTables, key = { it.id }) { table ->
            TableCard(
                table = table,
                selected = table.selectionState(state),
                onClick = { onSelect(table) },
                onOpenTransfer = { onOpenTransfer(table.id) },
                selectionMode = state.groupSelectMode,
                selectable = table.groupSelectable,
                groupEnabled = state.groupFeatureEnabled
            )
        }
    }
}

/*
 * The group actions sheet: add a table, dissolve the group or cancel the whole group. Each action
 * is enabled by the card's flag and disabled while a group write is running; the choice goes back
 * to TablesRoute, which closes the sheet before the next step.
 */

/** 联台操作：加桌、解除联台、整组撤台。 */
@Composable
private fun GroupActionsSheet(
    card: TableGroupCardUi,
    busy: Boolean,
    onAddTable: () -> Unit,
    onDissolve: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        title = { Text(card.title) },
        text = {
            Column {
                if (card.primaryText.isNotEmpty()) {
                    Text(card.primaryText, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                }
                TextButton(onClick = onAddTable, enabled = !busy && card.canAddTable) { Text("加桌") }
                TextButton(onClick = onDissolve, enabled = !busy && card.canDissolve) { Text("解除联台") }
                TextButton(onClick = onCancel, enabled = !busy && card.canCancelGroup) { Text("整组撤台") }
            }
        },
    )
}
