/*
 * Shows the store-closed screen and routes its two buttons to retryFromBlocked and logout. Both
 * callbacks carry the same navigation, view model and state holders that the other destinations
 * share.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.common.StoreClosedScreen
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

/**
 * blockedAtStartup is a fixed value taken at construction, unlike the blocked-in-session holder,
 * which can change later.
 */
internal class StoreClosedContent(
    private val blockedAtStartup: Boolean,
    private val blockedInSessionDelegate: MutableState<Boolean>,
    private val currentCashierViewModelDelegate: androidx.compose.runtime.State<CashierViewModel?>,
    private val reservationViewModel: ReservationViewModel,
    private val onStartupRetry: () -> Unit,
    private val navController: NavHostController,
    private val sessionController: SessionController,
    private val sessionDelegate: MutableState<Session?>
) {
    @Composable
    operator fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry
    ) {
        // Both callbacks are remembered, so StoreClosedScreen keeps the same instances until a key
        // object changes. onRetry hands retryFromBlocked both blockedAtStartup and onStartupRetry,
        // and how it chooses between them is decided there. onLogout passes sessionController and
        // the session holder to logout.
        StoreClosedScreen(
            onRetry = remember(blockedAtStartup, blockedInSessionDelegate, currentCashierViewModelDelegate, reservationViewModel, onStartupRetry, navController) { ({ retryFromBlocked(blockedAtStartup, onStartupRetry, navController, blockedInSessionDelegate, reservationViewModel, currentCashierViewModelDelegate) }) },
            onLogout = remember(sessionController, currentCashierViewModelDelegate, reservationViewModel, blockedInSessionDelegate, navController) { ({ logout(sessionController, navController, reservationViewModel, sessionDelegate, currentCashierViewModelDelegate, blockedInSessionDelegate) }) }
        )
    }
}
