/*
 * Renders the subscription screen by reading the current session from shared state and passing it,
 * with the repositories, network status and navigation callbacks, to SubscriptionRoute. Each
 * callback is an object bound to the navigation controller, so the route never touches the
 * controller directly.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.SubscriptionRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.config.subscription.SubscriptionRoute

// Content of the subscription destination; navigation callbacks are remembered per controller.
internal class AppNavSubscriptionComposable(private val subscriptionRepository: SubscriptionRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController, private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,) {
  @Composable
  operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Reading the state's value during composition makes this composable recompose whenever the
    // session is replaced.
    val session = sessionDelegate.value
    // The explicit function type makes the callback Unit-returning, discarding the Boolean from
    // popBackStack.
    val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
    // Keyed on navController, these callbacks keep identity across recompositions and are rebuilt
    // only for a new controller.
    val onBackToTables = remember(navController) { AppNavBackToTablesReference(navController) }
    val onOpenOrders = remember(navController) { AppNavOpenOrdersReference(navController) }
    val onOpenFastFood = remember(navController) { AppNavOpenFastFoodReference(navController) }
    val onOpenSettings = remember(navController) { AppNavOpenSettingsReference(navController) }
    SubscriptionRoute(session, subscriptionRepository, terminalRepository, networkStatus, onBack,
        onBackToTables, onOpenOrders, onOpenFastFood, onOpenSettings)
  }
}
