/*
 * Renders the fast-food ordering screen for a navigation destination, passing the current session,
 * the menu, order, statistics, shop and terminal repositories and the network status to
 * FastFoodRoute. Three remembered callbacks let that screen leave for the tables, the order list
 * or settings through the shared NavHostController. Unlike the billing entry, nothing is checked
 * first, so the screen is shown even with no session.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.OrderRepository
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.StatsRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.fastfood.FastFoodRoute

/** 快餐入口。 */
internal class AppNavFastFoodEntry(
    private val menuRepository: MenuRepository,
    private val orderRepository: OrderRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val statsRepository: StatsRepository,
    private val shopRepository: ShopRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController,
    private val navController: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    /**
     * The AnimatedContentScope receiver and the back-stack entry are passed in by navigation; the
     * entry carries no arguments that this screen reads.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the MutableState during composition subscribes this destination, so a login or
        // logout recomposes it with the new, possibly null, session.
        val session = sessionState.value
        // Each callback is remembered against navController, giving FastFoodRoute stable lambda
        // instances across recompositions until the controller itself changes.
        val backToTables = remember(navController) { BackToTablesFunction(navController) }
        val orders = remember(navController) { OpenOrdersFunction(navController) }
        val settings = remember(navController) { OpenSettingsFunction(navController) }
        FastFoodRoute(
            session = session,
            menuRepository = menuRepository,
            orderRepository = orderRepository,
            orderQueryRepository = orderQueryRepository,
            statsRepository = statsRepository,
            shopRepository = shopRepository,
            terminalRepository = terminalRepository,
            networkStatus = networkStatus,
            onBackToTables = backToTables,
            onOpenOrders = orders,
            onOpenSettings = settings,
        )
    }
}
