/*
 * The fast-food screen (route fastfood): builds FastFoodViewModel for this destination, collects its
 * state and the registered terminal, and lays out FastFoodBoxContent inside a BoxWithConstraints.
 * A dish tap goes through tapDish, so dishes with flavours open the flavour picker. It hosts the
 * guest-count dialog and, while the step is Checkout, the checkout sheet for the queue order:
 * paying moves to the done step, closing it unpaid cancels (the unpaid order is closed). The
 * network banner's retry reloads the menu while the screen is shown.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.MerchantApp
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.checkout.CheckoutSheet
import cn.obnetix.merchant.ui.common.QuantityStepper

/** 快餐页：菜单 + 购物车，下单后在收银台结账，付款后显示号票。 */
@Composable
fun FastFoodRoute(
    session: Session?,
    menuRepository: MenuRepository,
    orderRepository: OrderRepository,
    orderQueryRepository: OrderQueryRepository,
    statsRepository: StatsRepository,
    shopRepository: ShopRepository,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val vm = viewModel {
        FastFoodViewModel(
            menuRepository, orderRepository, orderQueryRepository, terminalRepository, statsRepository,
            shop = shopRepository,
        )
    }
    val state by vm.state.collectAsStateWithLifecycle()
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    val app = LocalContext.current.applicationContext as MerchantApp
    val baseUrl by app.serverConfigStore.baseUrl.collectAsStateWithLifecycle()
    var editingGuest by remember { mutableStateOf(false) }

    val retryOwner = remember { Any() }
    DisposableEffect(retryOwner) {
        networkStatus.setRetry(retryOwner) { vm.retryMenu() }
        onDispose { networkStatus.setRetry(retryOwner, null) }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        FastFoodBoxContent(
            state = state,
            session = session,
            terminal = terminal,
            onOpenTables = onBackToTables,
            onOpenOrders = onOpenOrders,
            onOpenSettings = onOpenSettings,
            baseUrl = baseUrl,
            onSearch = vm::onSearch,
            onSelectCategory = vm::onSelectCategory,
            onSelectDeals = vm::onSelectDeals,
            onTapDeal = vm::tapDeal,
            onRetryDeals = vm::retryDeals,
            onAddDish = vm::tapDish,
            onRetryMenu = vm::retryMenu,
            onOpenDishEditor = vm::openDishEditor,
            onIncrement = vm::increment,
            onDecrement = vm::decrement,
            onStartCheckout = vm::startCheckout,
            onEditGuest = { editingGuest = true },
            onRetryCancelOrder = vm::retryCancelOrder,
            onAcknowledgeUnknownCreate = vm::acknowledgeUnknownCreate,
            onCancelCountdown = vm::cancelCountdown,
            onNextOrder = vm::onNextOrder,
            onReprintTicket = vm::reprintTicket,
            onRetryQueueNumber = vm::retryQueueNumber,
            onSelectFlavorOption = vm::selectFlavorOption,
            onConfirmFlavors = vm::confirmFlavors,
            onDismissFlavors = vm::dismissFlavorPicker,
            onRetryFlavors = vm::retryFlavors,
            onToggleDealOption = vm::toggleDealOption,
            onConfirmDealSelection = vm::confirmDealSelection,
            onDismissDealPicker = vm::dismissDealPicker,
            onRetryDealPicker = vm::retryDealPicker,
            onEditorQuantityChange = vm::setEditorQuantity,
            onEditorRemarkChange = vm::setEditorRemark,
            onToggleSoldOut = vm::toggleSoldOut,
            onConfirmDishEditor = vm::confirmDishEditor,
            onDismissDishEditor = vm::dismissDishEditor,
        ).Content(this)
    }

    // 快餐单已建：收银台结账（强制打号票）；付款后进入结果页，未付关掉即取消并关单。
    val orderId = state.orderId
    if (state.step == FastFoodStep.Checkout && orderId != null) {
        CheckoutSheet(
            orderId = orderId,
            orderQueryRepository = orderQueryRepository,
            terminalRepository = terminalRepository,
            invoiceRepository = null,
            invoiceProfileRepository = null,
            onPaid = { paid -> FastFoodPayment.from(paid)?.let(vm::onCheckoutPaid) },
            onDismiss = vm::cancelOrder,
            queueTicketForced = true,
        )
    }

    if (editingGuest) {
        GuestCountDialog(
            initial = state.guestCount,
            onConfirm = {
                vm.setGuestCount(it)
                editingGuest = false
            },
            onDismiss = { editingGuest = false },
        )
    }
}

/** 就餐人数（1–50）。 */
@Composable
private fun GuestCountDialog(initial: Int, onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    var count by remember { mutableIntStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("就餐人数") },
        text = { QuantityStepper(quantity = count, onMinus = { count-- }, onPlus = { count++ }, min = 1, max = 50) },
        confirmButton = { TextButton(onClick = { onConfirm(count) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
