/*
 * Supplies the reservation screen by wiring a supplied ReservationViewModel, the current session
 * and navigation callbacks into ReservationRoute. When no view model is given, it renders an empty
 * full-size box in place of the screen. Callbacks are remembered per nav controller. The create
 * callback also keys on the view model because it calls into it.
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
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.reservation.ReservationRoute
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class ReservationDestination(
    private val reservationViewModel: ReservationViewModel?,
    private val terminalRepository: TerminalRepository,
    private val navController: NavHostController,
    private val sessionState: MutableState<Session?>,
) : ScreenContent {

    @Composable
    override fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val vm = reservationViewModel
        // A null view model skips ReservationRoute entirely, so none of the navigation callbacks
        // exist in that case.
        if (vm != null) {
            ReservationRoute(
                viewModel = vm,
                session = sessionState.value,
                terminalRepository = terminalRepository,
                onBack = remember(navController) { { navController.popBackStack() } },
                onOpenTables = remember(navController) { { backToTables(navController) } },
                onOpenOrders = remember(navController) { { openOrders(navController) } },
                onOpenFastFood = remember(navController) { { openFastFood(navController) } },
                onOpenSettings = remember(navController) { { openSettings(navController) } },
                onCreate = remember(vm, navController) {
                    {
                        // startCreate is called before the navigation call, so the view model's
                        // create step is issued before reservation_create is requested.
                        vm.startCreate()
                        // launchSingleTop stops a repeated tap from stacking a second
                        // reservation_create entry while one is already on top. startCreate still
                        // runs on every tap.
                        navController.navigate("reservation_create") { launchSingleTop = true }
                    }
                },
                onOpenDetail = remember(navController) {
                    { id -> navController.navigate(Routes.reservationDetail(id)) { launchSingleTop = true } }
                },
            )
        } else {
            // Fills the screen so the destination still has content to show when no view model is
            // supplied.
            Box(Modifier.fillMaxSize())
        }
    }
}
