/*
 * Shows the refund screen for the order named by the back stack entry's orderId argument, passing
 * it the current session and both repositories. Its callbacks route to the shared navigation
 * helpers. After a refund succeeds, it goes to that order's detail screen, removing any detail
 * entry already on the stack.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.orders.RefundRoute

internal class RefundRouteDestination(
    private val orderQueryRepository: OrderQueryRepository,
    private val terminalRepository: TerminalRepository,
    private val navController: NavHostController,
    private val sessionState: MutableState<Session?>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The id is read from each entry, so each refund screen gets its own order; a missing
        // argument becomes empty rather than null.
        val orderId = entry.arguments?.getString("orderId").orEmpty()
        // The session is read during composition, so a session change recomposes this screen.
        RefundRoute(
            session = sessionState.value,
            orderId = orderId,
            orderQueryRepository = orderQueryRepository,
            terminalRepository = terminalRepository,
            onBack = { navController.popBackStack() },
            onRefunded = { navigateToOrderDetail(navController, orderId) },
            onBackToTables = { backToTables(navController) },
            onOpenOrders = { openOrders(navController) },
            onOpenFastFood = { openFastFood(navController) },
            onOpenSettings = { openSettings(navController) }
        )
    }

    // Replaces any order detail entry on the back stack with the refreshed one.
    private fun navigateToOrderDetail(navController: NavHostController, orderId: String) {
        navController.navigate(Routes.orderDetail(orderId)) {
            // Pops the newest entry that matches the detail route pattern, along with everything
            // above it, including this refund screen.
            popUpTo("order_detail/{orderId}") {
                inclusive = true
            }
            // Keeps a second copy off the stack if the detail screen is already on top.
            launchSingleTop = true
        }
    }
}
