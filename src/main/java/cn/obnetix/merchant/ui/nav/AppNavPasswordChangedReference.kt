/*
 * Adapts a (String) -> Unit password-change callback by forwarding the new password to
 * appNavOnPasswordChanged. It also passes the navigation controller, the reservation view model,
 * and the shared session, cashier, blocked-in-session and login-notice state holders. Because it
 * holds the state objects rather than their values, that function works on whatever state is
 * current when the callback fires.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class AppNavPasswordChangedReference(private val navController: NavHostController,
    private val reservationViewModel: ReservationViewModel,
    private val sessionDelegate: MutableState<Session>,
    private val currentCashierViewModelDelegate: State<CashierViewModel>,
    private val blockedInSessionDelegate: MutableState<Boolean>,
    private val loginNoticeDelegate: MutableState<String>,) : (String) -> Unit {
  override fun invoke(password: String) {
    appNavOnPasswordChanged(navController, reservationViewModel, sessionDelegate,
        currentCashierViewModelDelegate, blockedInSessionDelegate, loginNoticeDelegate, password)
  }
}
