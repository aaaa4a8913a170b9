/*
 * Renders the login destination. It reads any pending login notice, builds two remembered
 * callbacks and hands them with the repositories and stores to LoginRoute. The login-success
 * callback stores the session, clears the notice, informs sessionController and replaces the login
 * entry with the tables screen. The other callback opens any route on top of login.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.cache
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.TerminalStore
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.data.MerchantRepository
import cn.obnetix.merchant.data.SessionController
import cn.obnetix.merchant.ui.login.LoginRoute

/** Login destination: shows the login screen and moves to the tables screen once logged in. */
internal class AppNavLoginContent(
    private val merchantRepository: MerchantRepository,
    private val tokenStore: TokenStore,
    private val terminalStore: TerminalStore,
    private val sessionController: SessionController,
    private val navController: NavHostController,
    private val loginNoticeState: MutableState<String?>,
    private val sessionState: MutableState<Session?>,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  override fun invoke(
    `$receiver`: AnimatedContentScope,
    it: NavBackStackEntry,
    `$composer`: Composer,
    `$changed`: Int,
  ) {
    // Source information and tracing only feed Compose tooling, and the end call at the bottom
    // runs only under the same isTraceInProgress check.
    sourceInformation(`$composer`, "C498@21066L622,511@21722L213,493@20858L1092:AppNav.kt#ls8a2b")
    if (isTraceInProgress()) {
      traceEventStart(
          -1821313265,
          `$changed`,
          -1,
          "cn.obnetix.merchant.ui.nav.AppNav.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AppNav.kt:493)",
      )
    }
    val notice = readLoginNotice(loginNoticeState)
    // Each callback sits in its own replace group with a fixed key. The cached lambda is reused
    // across recompositions and rebuilt only when changedInstance reports a new controller
    // instance.
    `$composer`.startReplaceGroup(1139482316)
    sourceInformation(`$composer`, "CC(remember):AppNav.kt#9igjgp")
    // Only the two controllers are cache keys. sessionState and loginNoticeState are captured and
    // read at the moment the lambda runs.
    val onLoginSucceeded =
        `$composer`.cache(
            `$composer`.changedInstance(sessionController) or
                `$composer`.changedInstance(navController)
        ) {
          { loggedIn: Session ->
            writeSession(sessionState, loggedIn)
            // Clearing the notice keeps an old expiry message from appearing on a later visit to
            // login.
            writeLoginNotice(loginNoticeState, null)
            sessionController.onLoginSucceeded(loggedIn)
            navController.navigate("tables") {
              // Popping up to and including login means Back from tables never returns to the
              // login form.
              popUpTo("login") { inclusive = true }
              launchSingleTop = true
            }
          }
        }
    `$composer`.endReplaceGroup()
    `$composer`.startReplaceGroup(1139502899)
    sourceInformation(`$composer`, "CC(remember):AppNav.kt#9igjgp")
    // Routes opened from login are pushed without popping anything, so Back from them comes back
    // to login.
    val onNavigate =
        `$composer`.cache(`$composer`.changedInstance(navController)) {
          { route: String ->
            navController.navigate(route) { launchSingleTop = true }
          }
        }
    `$composer`.endReplaceGroup()
    LoginRoute(
        merchantRepository,
        tokenStore,
        terminalStore,
        notice,
        onLoginSucceeded,
        onNavigate,
        `$composer`,
        0,
        0,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
