/*
 * Wraps one retryFromBlocked call as a named function object whose arguments are fixed when it is
 * constructed.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class RetryFromBlockedRef(
    private val blockedAtStartup: Boolean,
    private val onStartupRetry: () -> Unit,
    private val navController: NavHostController,
    private val blockedInSessionDelegate: MutableState<Boolean>,
    private val reservationViewModel: ReservationViewModel,
    private val currentCashierViewModelDelegate: androidx.compose.runtime.State<CashierViewModel?>
) : () -> Unit {
    /**
     * Each call re-reads nothing itself; retryFromBlocked receives the same captured holders every
     * time.
     */
    override fun invoke() = retryFromBlocked(blockedAtStartup, onStartupRetry, navController, blockedInSessionDelegate, reservationViewModel, currentCashierViewModelDelegate)
}
