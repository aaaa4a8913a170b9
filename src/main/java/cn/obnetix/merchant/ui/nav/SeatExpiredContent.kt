/*
 * Renders the seat-expired screen for a navigation destination and wires its two buttons to the
 * retry and logout flows. The class is built once with the shared state holders and controllers.
 * Its invoke operator is the composable body for the destination, so both callbacks reach the same
 * holders. Retry hands the startup flag, the optional startup callback and the session-blocked
 * holder to startupRetry. Return-to-login hands the session controller and the session holder to
 * logout.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.common.SeatExpiredScreen
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

internal class SeatExpiredContent(
    private val blockedAtStartup: Boolean,
    private val blockedInSessionState: MutableState<Boolean>,
    private val currentCashierViewModelState: State<CashierViewModel?>,
    private val reservationViewModel: ReservationViewModel,
    private val onStartupRetry: (() -> Unit)?,
    private val navController: NavHostController,
    private val sessionController: SessionController,
    private val sessionState: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // The remember keys are the holder objects, not their values, so the lambda is rebuilt
        // only when a different holder or controller is passed in. startupRetry receives the
        // holders themselves and can read their current values when the button is pressed.
        val startupRetryAction =
            remember(
                blockedAtStartup,
                blockedInSessionState,
                currentCashierViewModelState,
                reservationViewModel,
                onStartupRetry,
                navController,
            ) {
                {
                    startupRetry(
                        blockedAtStartup = blockedAtStartup,
                        onStartupRetry = onStartupRetry,
                        navController = navController,
                        blockedInSessionState = blockedInSessionState,
                        reservationViewModel = reservationViewModel,
                        currentCashierViewModelState = currentCashierViewModelState,
                    )
                }
            }
        // Like the retry action, this keeps one stable lambda across recompositions, so
        // SeatExpiredScreen is not handed a new callback on every recomposition.
        val logoutAction =
            remember(
                sessionController,
                currentCashierViewModelState,
                reservationViewModel,
                blockedInSessionState,
                navController,
            ) {
                {
                    logout(
                        sessionController = sessionController,
                        navController = navController,
                        reservationViewModel = reservationViewModel,
                        sessionState = sessionState,
                        currentCashierViewModelState = currentCashierViewModelState,
                        blockedInSessionState = blockedInSessionState,
                    )
                }
            }
        SeatExpiredScreen(onRetry = startupRetryAction, onReturnLogin = logoutAction)
    }
}
