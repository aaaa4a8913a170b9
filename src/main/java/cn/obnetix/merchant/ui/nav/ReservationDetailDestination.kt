/*
 * Shows one reservation's detail screen. It reads the reservationId argument from the back-stack
 * entry and passes it, with navigation callbacks and the banquet flag, to ReservationDetailRoute.
 * Opening the order and opening the invite each push a new destination. Without a view model only
 * an empty full-size Box is drawn.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.ui.reservation.ReservationDetailRoute
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class ReservationDetailDestination(
    private val reservationViewModel: ReservationViewModel?,
    private val navController: NavHostController,
    private val banquetEnabled: Boolean,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm = reservationViewModel
        // A missing arguments bundle or key becomes an empty string rather than null.
        val reservationId = entry.arguments?.getString("reservationId").orEmpty()
        if (vm != null) {
            // launchSingleTop on both pushes means a repeated tap does not stack a second copy
            // when that route is already on top.
            ReservationDetailRoute(
                viewModel = vm,
                reservationId = reservationId,
                onBack = { navController.popBackStack() },
                onOpenOrder = { primaryTableId ->
                    navController.navigate(Routes.order(primaryTableId)) { launchSingleTop = true }
                },
                onInvite = {
                    navController.navigate(Routes.reservationInvite(reservationId)) { launchSingleTop = true }
                },
                banquetEnabled = banquetEnabled,
            )
        } else Box(modifier = Modifier.fillMaxSize())
    }
}
