/*
 * Shows the invite screen for the reservation named by the entry's reservationId argument, and
 * Back pops this entry. Without a view model an empty full-size Box fills the space.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.ui.reservation.ReservationInviteRoute
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class ReservationInviteDestination(
    private val reservationViewModel: ReservationViewModel?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm = reservationViewModel
        // A missing arguments bundle or key yields an empty string, not null, so the route always
        // gets a non-null id.
        val reservationId = entry.arguments?.getString("reservationId").orEmpty()
        if (vm != null) {
            ReservationInviteRoute(
                viewModel = vm,
                reservationId = reservationId,
                onBack = { navController.popBackStack() },
            )
        } else Box(modifier = Modifier.fillMaxSize())
    }
}
