/*
 * Gathers cashier state, the current terminal, the shop name and banquet events, and renders
 * TablesScreen with callbacks that mostly forward to CashierViewModel. Dialogs and sheets are
 * stacked on top of the screen, each shown only while its saveable id or a view-model field is
 * set. Tapping a group card stores its id, which opens the group actions sheet. From that sheet
 * the flow leads either to the add-table dialog or to a "kind:groupId" confirmation. The transfer
 * sheet is different: its visibility lives in the view-model state, not in local state.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.cashier.OpenTableDialog
import cn.obnetix.merchant.ui.cashier.TableTransferSheet
import cn.obnetix.merchant.ui.order.AddTableToGroupDialog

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
    onEventFilter = cashierViewModel::onEventFilter,
    onStartBanquetEvent = { eventId -> startBanquetEvent(banquetHallRepository, coroutineScope, cashierViewModel, banquetActionMessage, banquetEnabled, banquetEvents, eventId) },
    banquetActionMessage = banquetActionMessage.value,
    onSearch = cashierViewModel::onSearch,
    onViewMode = cashierViewModel::onViewMode,
    onRefresh = cashierViewModel::refresh,
    onSelectTable = { table -> onTableSelected(cashierViewModel, coroutineScope, onOpenOrder, onOpenGroup, openingTableId, table) },
    onTransfer = cashierViewModel::openTransferSheet,
    onDismissTransferNotice = cashierViewModel::dismissTransferNotice,
    onOpenOrders = onOpenOrders,
    onFastFood = onOpenFastFood,
    onSettings = onOpenSettings,
    banquetEnabled = banquetEnabled,
    onOpenBanquetHall = onOpenBanquetHall,
    banquetEvents = banquetEvents.value,
    onOpenBanquetEvent = onOpenBanquetEvent,
    onEnterGroupSelect = cashierViewModel::enterGroupSelectMode,
    onExitGroupSelect = cashierViewModel::exitGroupSelectMode,
    onCreateTableGroup = { cashierViewModel.createTableGroup() },
    onDismissGroupError = cashierViewModel::dismissGroupError,
    onOpenGroupOrder = { primaryTableId ->
      if (primaryTableId.isNotBlank()) {
        // A blank primary table id is dropped instead of being passed to navigation.
        onOpenGroup(primaryTableId)
      }
    },
    onGroupActions = { groupId -> groupActionsId.value = groupId },
  )
  // The table is looked up again on every recomposition. If it leaves state.tables, the dialog
  // hides but openingTableId keeps its value.
  val opening = openingTableId.value?.let { openingId ->
    state.tables.firstOrNull { it.id == openingId }
  }
  opening?.let {
    // The dialog reports only an index, and handleOpeningAction maps that index to an action on
    // this table.
    val onOpeningAction: (Int) -> Unit = { index ->
      handleOpeningAction(cashierViewModel, it, onOpenOrder, openingTableId, index)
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
