/*
 * Drives the tables screen. TablesRoute observes the cashier view model, holds dialog and
 * selection state, and registers a network retry hook that refreshes cashier data while the screen
 * is shown. Table taps go through onTableTap, where tapAction picks one of three paths: toggle
 * group selection, open the group for a primary table, or open a single table, possibly after a
 * guest-count prompt kept in openingTableId. loadBanquetEvents fills shared banquet state, and the
 * group helpers close the action menu before recording the next add or confirm step.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.cashier.TableUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TablesRoute(
    cashierViewModel: CashierViewModel,
    banquetHallRepository: BanquetHallRepository?,
    banquetEnabled: Boolean,
    onOpenOrder: (String) -> Unit,
    onOpenGroup: (String) -> Unit,
) {
    val cashierState by cashierViewModel.state.collectAsState()
    val terminal by cashierViewModel.terminal.collectAsState()
    // Saveable, so a pending guest-count prompt survives configuration changes; onTableTap sets it
    // and onOpenTableConfirm clears it.
    val openingTableId = rememberSaveable { mutableStateOf<String?>(null) }
    var groupActionsId by rememberSaveable { mutableStateOf<String?>(null) }
    var groupAddId by rememberSaveable { mutableStateOf<String?>(null) }
    var groupConfirmAction by rememberSaveable { mutableStateOf<String?>(null) }
    var shopName by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the banquet list and its message are lost when the screen is recreated
    // and must be fetched again through loadBanquetEvents.
    val banquetEvents = remember { mutableStateOf<List<BanquetEventDto>>(emptyList()) }
    var banquetActionMessage by remember { mutableStateOf<String?>(null) }
    val banquetScope = rememberCoroutineScope()
    val networkStatus = NetworkStatusController.shared
    // A token that stays the same across recompositions, so the retry registered below and the
    // null passed on dispose use the same owner.
    val retryOwner = remember { Any() }
    // Keyed on the view model, so a new view model replaces the retry callback; onDispose
    // unregisters it when the screen leaves composition.
    DisposableEffect(cashierViewModel) {
        networkStatus.setRetry(retryOwner) {
            cashierViewModel.refresh()
        }
        onDispose {
            networkStatus.setRetry(retryOwner, null)
        }
    }
    // Refreshes cashier state at once and reloads banquet events in a coroutine; when banquet is
    // disabled the reload empties the list instead.
    val refreshBanquet: () -> Unit = {
        cashierViewModel.refresh()
        banquetScope.launch {
            loadBanquetEvents(
                repository = banquetHallRepository,
                enabled = banquetEnabled,
                banquetEvents = banquetEvents,
            )
        }
    }
    // Does nothing when no repository is given. On success the event list and cashier state are
    // reloaded so the started banquet appears; any failure becomes a user message through
    // ErrorMapper.
    val startBanquet: (String) -> Unit = { id ->
        banquetHallRepository?.let { repository ->
            banquetScope.launch {
                when (val result = repository.startEvent(id)) {
                    is ApiResult.Ok -> {
                        banquetActionMessage = "已开席"
                        loadBanquetEvents(
                            repository = banquetHallRepository,
                            enabled = banquetEnabled,
                            banquetEvents = banquetEvents,
                        )
                        cashierViewModel.refresh()
                    }
                    else -> banquetActionMessage = ErrorMapper.messageOf(result)
                }
            }
        }
    }
    val selectOrOpen: (TableUi) -> Unit = { table ->
        onTableTap(
            cashierViewModel = cashierViewModel,
            scope = banquetScope,
            onOpenOrder = onOpenOrder,
            onOpenGroup = onOpenGroup,
            openingTableId = openingTableId,
            table = table,
        )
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

private fun onTableTap(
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
        tapAction(
            table = table,
            groupSelectMode = current.groupSelectMode,
            groupFeatureEnabled = current.groupFeatureEnabled,
        )
    ) {
        TableTapAction.ToggleGroupSelection -> cashierViewModel.toggleGroupSelection(table.id)
        TableTapAction.OpenGroupPrimary -> {
            // Navigation waits for the suspending group lookup or creation, so onOpenGroup runs
            // only after that call returns.
            scope.launch {
                cashierViewModel.selectOrCreateTableGroupForPrimary(
                    tableId = table.id,
                    tableNumber = table.number,
                )
                onOpenGroup(table.id)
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

private fun onOpenTableConfirm(
    cashierViewModel: CashierViewModel,
    opening: TableUi,
    capacity: Int,
    onOpenOrder: (String) -> Unit,
    openingTableId: MutableState<String?>,
) {
    // Opens the table with the entered guest count, clears the id to dismiss the prompt, then
    // navigates; with capacity 4 for table t1, t1 is opened for 4 guests before its order is
    // shown.
    cashierViewModel.openTable(opening.id, capacity)
    openingTableId.value = null
    onOpenOrder(opening.id)
}

private fun onGroupAddClick(
    groupId: String,
    clearActions: () -> Unit,
    setAdd: (String?) -> Unit,
) {
    // Closes the action menu before recording the add step, so the menu and the add dialog are not
    // both set.
    clearActions()
    setAdd(groupId)
}

// The pending confirmation is stored as "<action>:<groupId>".
private fun onGroupDissolveClick(
    groupId: String,
    clearActions: () -> Unit,
    setConfirm: (String?) -> Unit,
) {
    clearActions()
    // For group g1 this records dissolve:g1.
    setConfirm("dissolve:$groupId")
}

private fun onGroupCancelClick(
    groupId: String,
    clearActions: () -> Unit,
    setConfirm: (String?) -> Unit,
) {
    clearActions()
    // Same format with the cancel action, so group g1 records cancel:g1.
    setConfirm("cancel:$groupId")
}
