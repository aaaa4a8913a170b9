/*
 * Renders the reservation-creation screen for a navigation entry and wires its close and created
 * callbacks to the NavHostController. Without a view model it shows only an empty full-size Box.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.ui.reservation.ReservationCreateRoute
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class ReservationCreateDestination(
    private val reservationViewModel: ReservationViewModel?,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val vm = reservationViewModel
        if (vm != null) {
            // Closing just pops this screen. A successful create passes the new reservation's id
            // on to its detail route.
            ReservationCreateRoute(
                viewModel = vm,
                onBack = { navController.popBackStack() },
                onCreated = { id ->
                    navController.navigate(Routes.reservationDetail(id)) {
                        // The inclusive pop also removes the "reservation_create" entry itself, so
                        // Back from the new detail screen skips the finished form.
                        popUpTo("reservation_create") { inclusive = true }
                    }
                },
            )
        } else Box(modifier = Modifier.fillMaxSize())
    }
}
