/*
 * Builds the fast-food cashier screen from one FastFoodUiState and a set of callbacks, and holds
 * no state of its own. Content runs inside a BoxWithConstraints, whose max width sets the cart
 * pane's size. The state's step decides which panes fill the row beside the navigation rail. The
 * flavor, deal and dish-editor dialogs are drawn after the row whenever their fields in the state
 * are non-null. Every user action leaves through a constructor lambda, so any change must come
 * back as a new state passed to a new instance.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.Terminal
import cn.obnetix.merchant.ui.cashier.DealPickerDialog
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.DishEditorDialog
import cn.obnetix.merchant.ui.cashier.FlavorPickerDialog
import cn.obnetix.merchant.ui.cashier.LocalBanquetEntry
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.cashier.NavRail
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.maxDishEditorQuantity
import cn.obnetix.merchant.ui.theme.Dimensions

/**
 * Content of the fast-food screen's `BoxWithConstraints`.
 *
 * [Content] lays out the navigation rail next to either the menu and cart panes
 * (`Menu` / `Checkout`) or the [FastFoodDone] screen (`Done`), and then shows the flavor picker,
 * deal picker and dish editor dialogs when the state has one open.
 */
class FastFoodBoxContent(
    private val state: FastFoodUiState,
    private val session: Session?,
    private val terminal: Terminal?,
    private val onOpenTables: () -> Unit,
    private val onOpenOrders: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val baseUrl: String,
    private val onSearch: (String) -> Unit,
    private val onSelectCategory: (String) -> Unit,
    private val onSelectDeals: () -> Unit,
    private val onTapDeal: (DealUi) -> Unit,
    private val onRetryDeals: () -> Unit,
    private val onAddDish: (MenuItemUi) -> Unit,
    private val onRetryMenu: () -> Unit,
    private val onOpenDishEditor: (MenuItemUi) -> Unit,
    private val onIncrement: (String) -> Unit,
    private val onDecrement: (String) -> Unit,
    private val onStartCheckout: () -> Unit,
    private val onEditGuest: () -> Unit,
    private val onRetryCancelOrder: () -> Unit,
    private val onAcknowledgeUnknownCreate: () -> Unit,
    private val onCancelCountdown: () -> Unit,
    private val onNextOrder: () -> Unit,
    private val onReprintTicket: () -> Unit,
    private val onRetryQueueNumber: () -> Unit,
    private val onSelectFlavorOption: (groupId: String, optionId: String) -> Unit,
    private val onConfirmFlavors: () -> Unit,
    private val onDismissFlavors: () -> Unit,
    private val onRetryFlavors: () -> Unit,
    private val onToggleDealOption: (groupId: String, itemId: String) -> Unit,
    private val onConfirmDealSelection: () -> Unit,
    private val onDismissDealPicker: () -> Unit,
    private val onRetryDealPicker: () -> Unit,
    private val onEditorQuantityChange: (Int) -> Unit,
    private val onEditorRemarkChange: (String) -> Unit,
    private val onToggleSoldOut: () -> Unit,
    private val onConfirmDishEditor: () -> Unit,
    private val onDismissDishEditor: () -> Unit,
) {
    // Must be called from a BoxWithConstraints content block because it reads boxScope.maxWidth.
    // The state is a constructor value, so it is read again on every composition but never
    // replaced here.
    @Composable
    fun Content(boxScope: BoxWithConstraintsScope) {
        // The cart pane width follows the responsive pane sizes for the available width.
        val panes = Dimensions.panesFor(boxScope.maxWidth)
        // The rail and the dividers take their own widths, the cart pane takes a fixed width, and
        // the remaining width goes to whichever composable has weight(1f).
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Navigation entries call back into the host; the fast-food entry is the current screen,
            // so its callback does nothing.
            NavRail(
                session = session,
                terminal = terminal,
                selected = RailEntry.FastFood,
                onTables = onOpenTables,
                onFastFood = {},
                onOrders = onOpenOrders,
                onSettings = onOpenSettings,
                onBanquet = LocalBanquetEntry.current,
            )
            VerticalDivider()
            // Menu and Checkout share one layout: both steps show the same menu and cart
            // composables with the same state. Only Done swaps that layout out.
            when (state.step) {
                FastFoodStep.Menu, FastFoodStep.Checkout -> {
                    // The weight lets the menu absorb all leftover width. For example, on a 1280dp
                    // box with a 360dp cart pane, the menu gets 1280 − 360 dp minus the rail and
                    // both dividers.
                    FastFoodMenuArea(
                        state = state,
                        baseUrl = baseUrl,
                        modifier = Modifier.weight(1f),
                        onSearch = onSearch,
                        onSelectCategory = onSelectCategory,
                        onSelectDeals = onSelectDeals,
                        onTapDeal = onTapDeal,
                        onRetryDeals = onRetryDeals,
                        onAddDish = onAddDish,
                        onRetryMenu = onRetryMenu,
                        onOpenDishEditor = onOpenDishEditor,
                    )
                    // This divider belongs only to the two-pane layout, so the Done screen sits
                    // after the single divider that follows the rail.
                    VerticalDivider()
                    // A fixed width from panes.cartPane, not a weight, keeps the cart the same
                    // size while the menu grows or shrinks with the screen.
                    FastFoodCartArea(
                        state = state,
                        modifier = Modifier.width(panes.cartPane),
                        onIncrement = onIncrement,
                        onDecrement = onDecrement,
                        onStartCheckout = onStartCheckout,
                        onEditGuest = onEditGuest,
                        onRetryCancelOrder = onRetryCancelOrder,
                        onAcknowledgeUnknownCreate = onAcknowledgeUnknownCreate,
                    )
                }

                // On Done the cart pane is not composed at all, and the done screen takes the
                // whole width the menu and cart would have shared.
                FastFoodStep.Done -> {
                    FastFoodDone(
                        state = state,
                        modifier = Modifier.weight(1f),
                        onCancelCountdown = onCancelCountdown,
                        onNextOrder = onNextOrder,
                        onReprintTicket = onReprintTicket,
                        onRetryQueueNumber = onRetryQueueNumber,
                    )
                }
            }
        }
        // Flavor picker for the dish whose flavors are being chosen.
        val fp = state.flavorPicker
        // The dialogs are composed outside the Row, so they do not take part in the pane layout.
        if (fp != null) {
            FlavorPickerDialog(
                ui = fp,
                onSelectOption = onSelectFlavorOption,
                onConfirm = onConfirmFlavors,
                onCancel = onDismissFlavors,
                onRetry = onRetryFlavors,
            )
        }
        // Deal picker for choosing a deal's options.
        val dp = state.dealPicker
        // This check is independent of the flavor picker check, so if both fields are set, both
        // dialogs are composed in the same pass.
        if (dp != null) {
            DealPickerDialog(
                ui = dp,
                onToggleOption = onToggleDealOption,
                onConfirm = onConfirmDealSelection,
                onDismiss = onDismissDealPicker,
                onRetry = onRetryDealPicker,
            )
        }
        // Prefer the current menu item from the state over the snapshot taken when the editor opened.
        state.editor?.let { ed ->
            val item = state.items.find { it.id == ed.itemId } ?: ed.item
            // The limit is taken from the resolved item, so a refreshed entry in state.items also
            // updates the maximum quantity. Quantity and remark still come from the editor state
            // and are kept when the item is replaced. The limit is the last, positional argument.
            DishEditorDialog(
                item = item,
                quantity = ed.quantity,
                remark = ed.remark,
                onQuantityChange = onEditorQuantityChange,
                onRemarkChange = onEditorRemarkChange,
                soldOutInFlight = state.soldOutInFlight,
                soldOutError = state.soldOutError,
                onToggleSoldOut = onToggleSoldOut,
                onConfirm = onConfirmDishEditor,
                onDismiss = onDismissDishEditor,
                maxDishEditorQuantity(item),
            )
        }
    }
}
