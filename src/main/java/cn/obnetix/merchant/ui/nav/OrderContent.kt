/*
 * Shows the order screen for one table and passes OrderRoute its repositories and navigation
 * callbacks. The table id and the group-wide flag are read from the back-stack entry. Every
 * callback is remembered against the nav controller, so each stays the same instance while the
 * controller does. Until a cashier view model exists, only an empty full-size box is drawn.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.order.OrderRoute

internal class OrderContent(
    private val cashierViewModel: CashierViewModel?,
    private val orderQueryRepository: OrderQueryRepository,
    private val invoiceRepository: InvoiceRepository,
    private val invoiceProfileRepository: InvoiceProfileRepository,
    private val terminalRepository: TerminalRepository,
    private val banquetEnabled: Boolean,
    private val banquetHallRepository: BanquetHallRepository,
    private val networkStatus: NetworkStatusController,
    private val navController: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument gives an empty table id rather than null, so OrderRoute always gets a
        // string.
        val tableId = entry.arguments?.getString("tableId").orEmpty()
        // True only when the argument bundle exists and the flag is set to true; a missing bundle
        // or a missing flag both give false.
        val forceGroupWide = entry.arguments?.getBoolean("groupWide") == true
        cashierViewModel?.let { viewModel ->
            val backAction = remember(navController) { { if (!navController.popBackStack()) backToTables(navController) } }
            val afterPaidAction = remember(navController) { { afterPaid(navController) } }
            val openTable =
                remember(navController) {
                    { primaryTableId: String ->
                        navController.navigate(Routes.order(primaryTableId, groupWide = true)) {
                            // Popping the current order destination inclusively replaces this
                            // order screen with the primary table's group-wide one, so switching
                            // tables does not stack order screens. This pattern must match the
                            // route exactly as it is registered.
                            popUpTo("order/{tableId}?groupWide={groupWide}") { inclusive = true }
                            launchSingleTop = true
                        }
                    }
                }
            val openGroupBill =
                remember(navController) {
                    { groupId: String ->
                        navController.navigate(Routes.groupBill(groupId)) {
                            // launchSingleTop stops a repeated tap from pushing a duplicate group
                            // bill when one is already on top.
                            launchSingleTop = true
                        }
                    }
                }
            val backToTablesAction = remember(navController) { { backToTables(navController) } }
            val session = sessionState.value
            // Reversal is allowed only when a session exists and its canCashier is true; a null
            // session gives false.
            val canReverseOrder = session?.canCashier == true
            OrderRoute(
                viewModel = viewModel,
                tableId = tableId,
                forceGroupWide = forceGroupWide,
                orderQueryRepository = orderQueryRepository,
                invoiceRepository = invoiceRepository,
                invoiceProfileRepository = invoiceProfileRepository,
                terminalRepository = terminalRepository,
                banquetEnabled = banquetEnabled,
                banquetHallRepository = banquetHallRepository,
                networkStatus = networkStatus,
                onBack = backAction,
                onAfterPaid = afterPaidAction,
                onOpenTable = openTable,
                onOpenGroupBill = openGroupBill,
                onBackToTables = backToTablesAction,
                canReverseOrder = canReverseOrder,
            )
        } ?: Box(modifier = Modifier.fillMaxSize())
    }
}
