/*
 * Turns each SessionEvent from a collected flow into a state change followed by a navigation that
 * empties the back stack. Only an unauthorized event drops the session. The other two events keep
 * it but mark the app as blocked.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.SessionEvent
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

import kotlinx.coroutines.flow.FlowCollector

/** Reacts to session events by resetting state and moving to the matching screen. */
internal class AppNavSessionCollector(
    private val navController: NavHostController,
    private val reservationViewModel: State<ReservationViewModel?>,
    private val sessionState: MutableState<Session?>,
    private val currentCashierViewModelState: State<CashierViewModel?>,
    private val blockedInSessionState: MutableState<Boolean>,
    private val loginNoticeState: MutableState<String?>,
) : FlowCollector<SessionEvent> {
  override suspend fun emit(event: SessionEvent) {
    when (event) {
      // An expired login first clears the session together with the reservation and cashier state,
      // then leaves a notice for the login screen to show.
      SessionEvent.Unauthorized -> {
        clearSession(
            reservationViewModel.value,
            sessionState,
            currentCashierViewModelState,
            blockedInSessionState,
        )
        loginNoticeState.value = "登录已过期，请重新登录"
        navController.navigate("login") {
          // popUpTo(0) with inclusive removes every back stack entry, so Back cannot return to a
          // screen of the ended session. launchSingleTop stops a repeated event from stacking a
          // second copy of the destination.
          popUpTo(0) { inclusive = true }
          launchSingleTop = true
        }
      }
      SessionEvent.SeatExpired -> {
        // The session stays in sessionState here, and only the blocked flag marks it as unusable.
        blockedInSessionState.value = true
        navController.navigate("seat_expired") {
          popUpTo(0) { inclusive = true }
          launchSingleTop = true
        }
      }
      SessionEvent.StoreClosed -> {
        blockedInSessionState.value = true
        navController.navigate("closed") {
          popUpTo(0) { inclusive = true }
          launchSingleTop = true
        }
      }
    }
  }
}
