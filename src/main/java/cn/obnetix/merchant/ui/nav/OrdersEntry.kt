/*
 * Binds the orders screen into the navigation graph. It reads the current session, builds
 * navigation callbacks that act on the shared NavHostController, and passes them to OrdersRoute
 * with the repositories and flags. Every callback is remembered against the controller, so
 * recompositions reuse the same lambda objects until the controller changes.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.orders.OrdersRoute

@Composable
internal fun AnimatedContentScope.OrdersEntry(
    it: NavBackStackEntry,
    terminalRepository: TerminalRepository,
    orderQueryRepository: OrderQueryRepository,
    tableGroupRepository: TableGroupRepository,
    invoiceRepository: InvoiceRepository,
    invoiceProfileRepository: InvoiceProfileRepository,
    banquetHallRepository: BanquetHallRepository,
    banquetEnabled: Boolean,
    networkStatus: NetworkStatusController,
    navController: NavHostController,
    sessionState: MutableState<Session?>,
) {
    // Reading the state value during composition subscribes this entry to it, so a session change
    // recomposes the entry and passes the new session on, which may be null.
    val s = sessionState.value
    val onBack = remember(navController) { { backToTables(navController) } }
    val onOrderClick = remember(navController) { { orderId: String -> navController.navigate(Routes.orderDetail(orderId)) } }
    val onQueueBoard = remember(navController) {
        { navController.navigate("queue_board") }
    }
    // launchSingleTop stops a second navigate to the banquet detail route from stacking a
    // duplicate entry when that destination is already on top.
    val onBanquetDetail =
        remember(navController) {
            { id: String ->
                navController.navigate(Routes.banquetOrderDetail(id)) { launchSingleTop = true }
            }
        }
    val onBanquetHistory =
        remember(navController) {
            { id: String ->
                navController.navigate(Routes.banquetOrderHistory(id)) { launchSingleTop = true }
            }
        }
    val onOpenFastFood = remember(navController) { { openFastFood(navController) } }
    val onOpenSettings = remember(navController) { { openSettings(navController) } }
    // Arguments are matched by position, and several callbacks share the type (String) -> Unit, so
    // reordering them would still compile but send taps to the wrong screen.
    OrdersRoute(
        s,
        terminalRepository,
        orderQueryRepository,
        tableGroupRepository,
        invoiceRepository,
        invoiceProfileRepository,
        banquetHallRepository,
        banquetEnabled,
        networkStatus,
        onBack,
        onOrderClick,
        onQueueBoard,
        onBanquetDetail,
        onBanquetHistory,
        onOpenFastFood,
        onOpenSettings,
    )
}
