/*
 * The order screen of one table (route order/{tableId}?groupWide=): a top bar with the way back to
 * the floor, the table and its guest count, then the cart pane on the left and the menu pane on
 * the right, both drawn from the shared CashierViewModel. Entering selects the table (when the
 * floor has not already) and loads the menu. The flavour and deal pickers open from the state the
 * view model sets. 结账 with dishes still in the cart asks first (CheckoutConfirm): 下单并结账 submits
 * them and opens checkout once the submit has landed, 仅结账 opens checkout at once. The group
 * parameters (forceGroupWide, onOpenTable, onOpenGroupBill) shape the submit scope and the group bar
 * under the top bar (GroupOrderBar: the way to the group bill, a member table's way to the primary).
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.obnetix.merchant.MerchantApp
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CartPane
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.cashier.DealPickerDialog
import cn.obnetix.merchant.ui.cashier.FlavorPickerDialog
import cn.obnetix.merchant.ui.cashier.MenuPane
import cn.obnetix.merchant.ui.checkout.CheckoutSheet
import cn.obnetix.merchant.ui.common.QuantityStepper
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** 点单页：左购物车、右菜单；返回回到桌台页。 */
@Composable
fun OrderRoute(
    viewModel: CashierViewModel,
    tableId: String,
    forceGroupWide: Boolean,
    orderQueryRepository: OrderQueryRepository,
    invoiceRepository: InvoiceRepository,
    invoiceProfileRepository: InvoiceProfileRepository,
    terminalRepository: TerminalRepository,
    banquetEnabled: Boolean,
    banquetHallRepository: BanquetHallRepository,
    networkStatus: NetworkStatusController,
    onBack: () -> Unit,
    onAfterPaid: () -> Unit,
    onOpenTable: (String) -> Unit,
    onOpenGroupBill: (String) -> Unit,
    onBackToTables: () -> Unit,
    canReverseOrder: Boolean,
) {
    // The view model's state is collected here, and every emission recomposes the whole route.
    // Callbacks built below read this snapshot unless they go back to viewModel.state.value.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The application context must be a MerchantApp or this cast throws. Its base URL flow is
    // collected so MenuPane gets the current value whenever it changes.
    val app = LocalContext.current.applicationContext as MerchantApp
    val baseUrl by app.serverConfigStore.baseUrl.collectAsStateWithLifecycle()

    // 进入即选中本桌（桌台页点过则已选中）并拉菜单；再刷新桌台（本桌可能刚在宴会厅开席或预订入座时开单；
    // 已在途的桌台加载开始于那次写之前，其后再拉一次，同联台写后的刷新），落定后拉本桌当前订单，
    // 并取新桌台的在座人数（本地开台、尚未下单的人数不动）。
    LaunchedEffect(viewModel, tableId) {
        // The effect is keyed on viewModel and tableId, so opening a different table cancels this
        // run and starts again. Selection comes first so the menu load and the refresh after it
        // act on this table.
        viewModel.onSelect(tableId)
        viewModel.loadMenu()
        viewModel.refreshAfterGroupWrite()
        // This suspends until the first state whose loading flag is false, meaning the table
        // refresh above has settled.
        val landed = viewModel.state.first { !it.loading }
        // If the refresh left a different table selected, this only selects this table again and
        // skips the guest count and order refresh. Otherwise it adopts a positive seated count
        // from the fresh table (zero or null keeps the local count) and pulls this table's order.
        if (landed.selectedTableId != tableId) viewModel.onSelect(tableId) else {
            landed.selectedTable?.guestCount?.takeIf { it > 0 }?.let(viewModel::setGuestCount)
            viewModel.refreshOrderFor(tableId)
        }
    }

    // 下单范围：联台主桌整组点单为 shared，联台内单桌为 table，未联台为空。
    val access = groupOrderAccess(tableId, state.tables, state.tableGroups, state.groupFeatureEnabled)
    // The scope is recomputed on every recomposition. The submit lambdas below capture the value
    // current at that time.
    val scope = orderSubmitScope(access, forceGroupWide)

    // These two flags use plain remember, so they reset on a configuration change, unlike
    // checkoutOrderId.
    var editingGuests by remember { mutableStateOf(false) }
    var confirmCheckout by remember { mutableStateOf(false) }
    // 「下单并结账」：等提交落定后再开收银台。
    var awaitingSubmit by remember { mutableStateOf(false) }
    // 待结账的订单 id；非 null 时打开收银台。
    var checkoutOrderId by rememberSaveable { mutableStateOf<String?>(null) }
    // This reads viewModel.state.value instead of the composed snapshot, so a call from the submit
    // watcher sees the order the submit just produced. The order's id wins, and the table's
    // currentOrderId is the fallback. If both are null, checkoutOrderId stays null and no sheet
    // opens.
    val openCheckout = {
        val current = viewModel.state.value
        checkoutOrderId = current.order?.id ?: current.selectedTable?.currentOrderId
    }

    // Keyed on awaitingSubmit, this runs again when the flag flips. Resetting it to false at the
    // end relaunches the effect, which then returns at once.
    LaunchedEffect(awaitingSubmit) {
        if (!awaitingSubmit) return@LaunchedEffect
        // Each state is mapped through CheckoutConfirm.afterSubmit, and the first result that is
        // not Waiting is taken. Because the state flow hands its latest value to a new collector,
        // a submit that settled before this effect launched is still seen.
        val result = viewModel.state
            .map { CheckoutConfirm.afterSubmit(true, it.submitting, it.cartCount, it.submitError, it.order != null) }
            .first { it != SubmitThenCheckoutResult.Waiting }
        // The wait ends for any non-Waiting result. Only OpenCheckout goes on to the checkout
        // sheet; every other result just clears the flag.
        awaitingSubmit = false
        if (result == SubmitThenCheckoutResult.OpenCheckout) openCheckout()
    }

    // This column holds the top bar, the group bar, and a row that takes all remaining height
    // through weight(1f).
    Column(Modifier.fillMaxSize()) {
        OrderTopBar(
            tableNumber = state.selectedTable?.number.orEmpty(),
            guestCount = state.guestCount,
            orderNo = state.order?.orderNo.orEmpty(),
            onBack = onBack,
            onEditGuests = { editingGuests = true },
        )
        GroupOrderBar(access, onOpenGroupBill, onOpenTable)
        // The cart is fixed at 380dp wide, and the menu pane's weight gives it the rest of the
        // row's width.
        Row(Modifier.fillMaxWidth().weight(1f)) {
            CartPane(
                state = state,
                modifier = Modifier.width(380.dp),
                onIncrement = viewModel::increment,
                onDecrement = viewModel::decrement,
                onSetRemark = viewModel::setRemark,
                onSubmitOrder = { viewModel.submitOrder(scope) },
                onConfirmUnknownSubmit = viewModel::confirmUnknownSubmit,
                onRetryOrder = viewModel::retryOrder,
                onCheckout = {
                    when (CheckoutConfirm.onCheckoutTap(state.cartCount)) {
                        // The choice depends on the composed cartCount at tap time. One path
                        // raises the confirm dialog and the other opens checkout directly.
                        CheckoutTap.AskToConfirm -> confirmCheckout = true
                        CheckoutTap.OpenNow -> openCheckout()
                    }
                },
            )
            MenuPane(
                state = state,
                baseUrl = baseUrl,
                modifier = Modifier.weight(1f),
                onSelectCategory = viewModel::onSelectCategory,
                onAddDish = viewModel::tapDish,
                onSetDishQuantity = viewModel::setDishQuantity,
                onSelectDeals = viewModel::onSelectDeals,
                onTapDeal = viewModel::tapDeal,
                onRetryDeals = viewModel::retryDeals,
                onToggleSoldOut = viewModel::toggleSoldOut,
                onDismissSoldOut = viewModel::dismissSoldOut,
                onRetryMenu = viewModel::retryMenu,
                onMenuSearch = viewModel::onMenuSearch,
            )
        }
    }

    // Each picker dialog is shown while the view model keeps its picker state non-null. Its
    // buttons call back into the view model.
    state.flavorPicker?.let { picker ->
        FlavorPickerDialog(
            ui = picker,
            onSelectOption = viewModel::selectFlavorOption,
            onConfirm = viewModel::confirmFlavors,
            onCancel = viewModel::dismissFlavorPicker,
            onRetry = viewModel::retryFlavors,
        )
    }
    state.dealPicker?.let { picker ->
        DealPickerDialog(
            ui = picker,
            onToggleOption = viewModel::toggleDealOption,
            onConfirm = viewModel::confirmDealSelection,
            onDismiss = viewModel::dismissDealPicker,
            onRetry = viewModel::retryDealPicker,
        )
    }
    // A new GuestCountDialog is composed each time the flag turns on, so it starts from the
    // current guest count.
    if (editingGuests) {
        GuestCountDialog(
            initial = state.guestCount,
            onConfirm = {
                viewModel.updateGuestCount(it)
                editingGuests = false
            },
            onDismiss = { editingGuests = false },
        )
    }
    // Tapping outside only closes the dialog, and checkout does not open.
    if (confirmCheckout) {
        AlertDialog(
            onDismissRequest = { confirmCheckout = false },
            title = { Text(CheckoutConfirm.title(state.cartCount)) },
            text = { Text(CheckoutConfirm.CHECKOUT_ONLY_HINT, color = inkSecondary) },
            confirmButton = {
                TextButton(onClick = {
                    confirmCheckout = false
                    if (CheckoutConfirm.shouldArmSubmit(state.cartCount, state.submitting)) {
                        // If shouldArmSubmit is false, the dialog just closes and nothing is
                        // submitted or opened.
                        awaitingSubmit = true
                        viewModel.submitOrder(scope)
                    }
                }) { Text("先下单再结账") }
            },
            dismissButton = {
                TextButton(onClick = {
                    confirmCheckout = false
                    openCheckout()
                }) { Text("仅结账") }
            },
        )
    }
    // The sheet is shown while an order id is set. On payment, the view model is told first, then
    // the sheet closes, then onAfterPaid navigates. A dismiss only clears the id.
    checkoutOrderId?.let { orderId ->
        CheckoutSheet(
            orderId = orderId,
            orderQueryRepository = orderQueryRepository,
            terminalRepository = terminalRepository,
            invoiceRepository = invoiceRepository,
            invoiceProfileRepository = invoiceProfileRepository,
            onPaid = {
                viewModel.onCheckoutPaid()
                checkoutOrderId = null
                onAfterPaid()
            },
            onDismiss = { checkoutOrderId = null },
        )
    }
}

/** 顶栏：返回、桌号、人数（可改）、单号。 */
@Composable
private fun OrderTopBar(
    tableNumber: String,
    guestCount: Int,
    orderNo: String,
    onBack: () -> Unit,
    onEditGuests: () -> Unit,
) {
    // The single row holds the back button, the table number, the guest count with its edit
    // button, and the order number. The weighted spacer at the end pushes the order number to the
    // right edge.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(onClick = onBack) { Text("返回") }
        Text(
            "桌台 $tableNumber",
            style = MaterialTheme.typography.titleMedium,
            color = inkPrimary,
            fontWeight = FontWeight.SemiBold,
        )
        // The count is shown exactly as the caller passes it, with no clamping applied here.
        Text("$guestCount 人", style = MaterialTheme.typography.bodyMedium, color = inkSecondary)
        TextButton(onClick = onEditGuests) { Text("改人数") }
        Spacer(Modifier.weight(1f))
        // The caller passes an empty string when there is no order, so the order number stays
        // hidden until one exists.
        if (orderNo.isNotBlank()) {
            Text("单号 $orderNo", style = MaterialTheme.typography.bodySmall, color = inkSecondary)
        }
    }
}

/** 改就餐人数弹窗。 */
@Composable
private fun GuestCountDialog(initial: Int, onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    // The initial value is clamped to 1..MAX_GUEST_COUNT, so a count of 0 starts the stepper at 1.
    // The remember has no key, so edits survive recomposition while the dialog stays open.
    var guests by remember { mutableIntStateOf(initial.coerceIn(1, CashierViewModel.MAX_GUEST_COUNT)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(guests) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("就餐人数") },
        text = {
            Column {
                // The decrement and increment lambdas change the count without checking bounds.
                // The limits here are passed to the stepper as its min and max.
                QuantityStepper(
                    quantity = guests,
                    onMinus = { guests-- },
                    onPlus = { guests++ },
                    min = 1,
                    max = CashierViewModel.MAX_GUEST_COUNT,
                )
                // This adds a small gap below the stepper inside the dialog body.
                Spacer(Modifier.height(4.dp))
            }
        },
    )
}
