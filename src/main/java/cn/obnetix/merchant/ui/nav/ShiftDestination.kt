/*
 * Builds the shift screen for one navigation destination from the shift and terminal repositories,
 * network status, controller and session state given at construction. Each composition of invoke
 * takes the current session and forwards it with these dependencies to ShiftRoute, together with a
 * back action and navigation actions held in small callable classes.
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
import cn.obnetix.merchant.data.ShiftRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.config.shift.ShiftRoute

/** 班次页目的地，结构同 [ShopInfoDestination]，内容交给 [ShiftRoute]。 */
internal class ShiftDestination(
    private val shiftRepository: ShiftRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController,
    private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,
) {
    /**
     * Composable entry point for the navigation host; it runs again on every recomposition.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading the state here ties recomposition to session changes; a null session reaches
        // ShiftRoute as is.
        val session = sessionDelegate.value
        // The remembered callables stay the same objects while navController is unchanged, whereas
        // onPopBack is recreated on every run.
        ShiftRoute(
            session = session,
            shiftRepository = shiftRepository,
            terminalRepository = terminalRepository,
            networkStatus = networkStatus,
            onPopBack = { navController.popBackStack() },
            onBackToTables = remember(navController) { ShiftBackToTables(navController) },
            onOpenOrders = remember(navController) { ShiftOpenOrders(navController) },
            onOpenFastFood = remember(navController) { ShiftOpenFastFood(navController) },
            onOpenSettings = remember(navController) { ShiftOpenSettings(navController) },
        )
    }
}
