/*
 * Shows the settings destination by reading the current session and handing SettingsRoute its
 * repositories plus a set of navigation callbacks. Most callbacks push one more destination with
 * launchSingleTop, and onBack pops a single entry. Logout and reauth both go to the login route
 * with a stack-clearing popUpTo; reauth first calls requireReauth on the session controller. The
 * banquet-hall entry is offered only when the feature flag is on and the session belongs to an
 * owner.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.reservation.ReservationViewModel
import cn.obnetix.merchant.ui.settings.SettingsRoute

/** `AppNav` 中设置页的 `composable` 目的地。 */
internal class AppNavLambda23(
    private val repository: MerchantRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController,
    private val navController: NavHostController,
    private val banquetEnabled: Boolean,
    private val sessionController: SessionController,
    private val currentCashierViewModel: State<CashierViewModel>,
    private val reservationViewModel: ReservationViewModel,
    private val blockedInSession: MutableState<Boolean>,
    private val sessionState: MutableState<Session?>,
) {
    /**
     * The navigation host calls this each time the destination composes, and reading
     * sessionState.value here makes Compose recompose the screen when the session changes.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The session is passed through as nullable, so a logged-out or not-yet-loaded state still
        // reaches SettingsRoute.
        val session = sessionState.value
        // showBanquetHall needs both conditions; for example, banquetEnabled true with a null
        // session gives null == true, which is false, so the entry stays hidden.
        SettingsRoute(
            session = session,
            repository = repository,
            terminalRepo = terminalRepository,
            networkStatus = networkStatus,
            onLogout = {
                navController.navigate(Routes.Login) {
                    // 清掉整个回退栈，防止返回键回到已登录页面。
                    popUpTo(0) { inclusive = true }
                    // If login is already on top after the pop, the existing copy is reused
                    // instead of stacking a second one.
                    launchSingleTop = true
                }
            },
            onBack = { navController.popBackStack() },
            onEditAccount = { navController.navigate(Routes.AccountEdit) { launchSingleTop = true } },
            onShopInfo = { navController.navigate("shop_info") { launchSingleTop = true } },
            onTutorial = { navController.navigate("tutorial") { launchSingleTop = true } },
            onBanquetHall = { navController.navigate("banquet-hall") { launchSingleTop = true } },
            showBanquetHall = banquetEnabled && sessionState.value?.isOwner() == true,
            onShift = { navController.navigate("shift") { launchSingleTop = true } },
            onSubscription = { navController.navigate("subscription") { launchSingleTop = true } },
            onManagePlatforms = { navController.navigate("profile") { launchSingleTop = true } },
            onReauth = {
                // 要求重新登录，并回到登录页。
                sessionController.requireReauth()
                navController.navigate(Routes.Login) {
                    // Uses the same stack clearing as logout so that back cannot return to a
                    // screen opened before reauthentication.
                    popUpTo(0) { inclusive = true }
                    // requireReauth has already run by this point, so the controller's state
                    // changes before the login screen is shown.
                    launchSingleTop = true
                }
            },
        )
    }
}
