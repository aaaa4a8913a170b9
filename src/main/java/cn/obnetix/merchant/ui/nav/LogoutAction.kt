/*
 * Packages the shared logout routine as a no-argument callback that binds every dependency and UI
 * state that routine takes. Each call passes the bound references to logout unchanged. The action
 * keeps no state of its own.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class LogoutAction(
    private val sessionController: SessionController,
    private val navController: NavHostController,
    private val reservationViewModel: ReservationViewModel,
    private val sessionState: MutableState<Session?>,
    private val currentCashierViewModelState: State<CashierViewModel?>,
    private val blockedInSessionState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        logout(
            sessionController = sessionController,
            navController = navController,
            reservationViewModel = reservationViewModel,
            sessionState = sessionState,
            currentCashierViewModelState = currentCashierViewModelState,
            blockedInSessionState = blockedInSessionState
        )
    }
}
