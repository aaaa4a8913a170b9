/*
 * Supplies the banquet screen for the navigation graph by passing a fixed status object, the
 * current session and navigation callbacks to BanquetRoute. Each callback is remembered with the
 * nav controller as its key, so recompositions reuse the same lambda instances until the
 * controller changes. The session is read from the shared MutableState during composition, so a
 * change to that state recomposes the screen with the new value.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetStatusDto
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.banquet.BanquetRoute

/**
 * banquetStatus is captured once at construction and is not refreshed here, so the screen receives
 * exactly the object the caller supplied.
 */
internal class BanquetDestination(
    private val banquetStatus: BanquetStatusDto?,
    private val terminalRepository: TerminalRepository,
    private val navController: NavHostController,
    private val banquetEnabled: Boolean,
    private val sessionState: MutableState<Session?>,
) : ScreenContent {

    @Composable
    override fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        // The hall card shows only when banquetEnabled is true and a session exists with isOwner
        // true. A null session evaluates to false, which hides it.
        BanquetRoute(
            status = banquetStatus,
            session = sessionState.value,
            terminalRepository = terminalRepository,
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenTables = remember(navController) { { backToTables(navController) } },
            onOpenOrders = remember(navController) { { openOrders(navController) } },
            onOpenFastFood = remember(navController) { { openFastFood(navController) } },
            onOpenSettings = remember(navController) { { openSettings(navController) } },
            onOpenReservation = remember(navController) {
                { navController.navigate("reservation") { launchSingleTop = true } }
            },
            showBanquetHall = banquetEnabled && sessionState.value?.isOwner == true,
            onOpenBanquetHall = remember(navController) {
                { navController.navigate("banquet-hall") { launchSingleTop = true } }
            },
        )
    }
}
