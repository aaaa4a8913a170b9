/*
 * Renders the tables destination. When a cashier view model exists, it passes TablesRoute the
 * session, the repositories, the banquet flag and a set of navigation callbacks; otherwise it
 * shows an empty full-size box. Each callback is built once per NavHostController through
 * remember, either as one of the small Function0 wrapper classes or as a lambda that navigates
 * with launchSingleTop to an order, banquet hall or banquet event route. The session is read from
 * shared mutable state on each composition, so a change to it recomposes the route with the new
 * value.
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
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.tables.TablesRoute

/**
 * Holds the dependencies captured when the graph is built, so invoke needs only the animation
 * scope and back stack entry that each destination supplies.
 */
internal class TablesRouteContent(
    private val cashierViewModel: CashierViewModel?,
    private val shopRepository: ShopRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController,
    private val navController: NavHostController,
    private val banquetEnabled: Boolean,
    private val banquetHallRepository: BanquetHallRepository,
    private val sessionDelegate: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Copied to a local so the null check below smart-casts it for the TablesRoute call.
        val cashier = cashierViewModel
        if (cashier != null) {
            // Reading the snapshot state here subscribes this composition to session changes.
            val session = sessionDelegate.value
            // Navigation callbacks are remembered per nav controller to keep stable instances.
            TablesRoute(
                cashierViewModel = cashier,
                session = session,
                shopRepository = shopRepository,
                terminalRepository = terminalRepository,
                networkStatus = networkStatus,
                onOpenSettings = remember(navController) { OpenSettingsFunction(navController) },
                onOpenOrders = remember(navController) { OpenOrdersFunction(navController) },
                onOpenFastFood = remember(navController) { OpenFastFoodFunction(navController) },
                onOpenOrder = remember(navController) {
                    { tableId: String ->
                        navController.navigate(Routes.order(tableId)) { launchSingleTop = true }
                    }
                },
                onOpenGroup = remember(navController) {
                    { primaryTableId: String ->
                        navController.navigate(Routes.order(primaryTableId, true)) { launchSingleTop = true }
                    }
                },
                banquetEnabled = banquetEnabled,
                banquetHallRepository = banquetHallRepository,
                onOpenBanquetHall = remember(navController) {
                    { navController.navigate("banquet-hall") { launchSingleTop = true } }
                },
                onOpenBanquetEvent = remember(navController) {
                    { id: String ->
                        navController.navigate(Routes.banquetHallEvent(id)) { launchSingleTop = true }
                    }
                },
            )
        } else {
            // Without a cashier view model the destination still fills the screen but shows
            // nothing.
            Box(modifier = Modifier.fillMaxSize())
        }
    }
}
