/*
 * Shows the profile screen for one navigation destination and connects ProfileRoute to the
 * repositories and shared state held by this object. Each composition reads the current session
 * and passes ProfileRoute callbacks that are cached across recompositions.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ProfileRepository
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.config.profile.ProfileRoute
import cn.obnetix.merchant.ui.reservation.ReservationViewModel

/**
 * The State and MutableState fields are holders, not snapshots, so their current values are read
 * when used and this object never needs rebuilding when they change.
 */
internal class ProfileRouteContent(
    private val profileRepository: ProfileRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController,
    private val sessionController: SessionController,
    private val currentCashierViewModelDelegate: androidx.compose.runtime.State<CashierViewModel?>,
    private val reservationViewModel: ReservationViewModel,
    private val blockedInSessionDelegate: MutableState<Boolean>,
    private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,
    private val loginNoticeDelegate: MutableState<String?>
) {
    /**
     * The operator lets an instance be called like a composable function, as content(scope,
     * entry).
     */
    @Composable
    operator fun invoke(
        scope: androidx.compose.animation.AnimatedContentScope,
        entry: androidx.navigation.NavBackStackEntry
    ) {
        // Reading value here subscribes this composition, so any change to the session re-runs the
        // body; null is passed on unchanged.
        val session = sessionDelegate.value
        // Each remember is keyed on the holders and objects its callback captures. The keys are
        // holders rather than their values, so a new session alone does not rebuild sessionAction.
        ProfileRoute(
            session = session,
            profileRepository = profileRepository,
            terminalRepository = terminalRepository,
            networkStatus = networkStatus,
            deleteAccount = remember(sessionController) { sessionControllerRef(sessionController) },
            sessionAction = remember(currentCashierViewModelDelegate, reservationViewModel, blockedInSessionDelegate, navController) { sessionAction(navController, reservationViewModel, sessionDelegate, currentCashierViewModelDelegate, blockedInSessionDelegate, loginNoticeDelegate) },
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenLabels = remember(navController) { navAction4(navController) },
            onOpenLabelPrint = remember(navController) { navAction5(navController) },
            onOpenMessages = remember(navController) { navAction6(navController) },
            onOpenAvailability = remember(navController) { navAction7(navController) }
        )
    }
}
