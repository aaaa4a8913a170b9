/*
 * Places the queue board in the navigation graph and passes it the current session, the terminal
 * and order query repositories, and four navigation callbacks. The callbacks are small
 * function-type classes rather than lambdas, and each one holds the controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.queue.QueueBoardRoute

@Composable
internal fun AnimatedContentScope.QueueEntry(
    it: NavBackStackEntry,
    terminalRepository: TerminalRepository,
    orderQueryRepository: OrderQueryRepository,
    navController: NavHostController,
    sessionState: MutableState<Session?>,
) {
    // Reading the session here makes this entry recompose when the session changes.
    val s = sessionState.value
    // Keying remember on the controller keeps the same callback instances across recompositions.
    val onBack = remember(navController) { QueueBackToTables(navController) }
    val openOrders = remember(navController) { QueueOpenOrders(navController) }
    val openFastFood = remember(navController) { QueueOpenFastFood(navController) }
    val openSettings = remember(navController) { QueueOpenSettings(navController) }
    QueueBoardRoute(
        s,
        terminalRepository,
        orderQueryRepository,
        onBack,
        openOrders,
        openFastFood,
        openSettings,
    )
}
