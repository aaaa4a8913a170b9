/*
 * Builds the shop-info screen for one navigation destination. The class keeps the repositories,
 * network status, controller and session state it was constructed with, and each composition of
 * invoke reads the session and passes everything to ShopInfoRoute. Navigation actions other than
 * popping back are wrapped in small callable classes, so the route receives the same objects
 * across recompositions.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ShopRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.config.shop.ShopInfoRoute

/**
 * [AppNav] 中店铺信息页目的地的 composable 内容：读取当前会话，
 * 并把返回及各导航回调（按 navController 缓存）交给 [ShopInfoRoute]。
 */
internal class ShopInfoDestination(
    private val shopRepository: ShopRepository,
    private val terminalRepository: TerminalRepository,
    private val networkStatus: NetworkStatusController,
    private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,
) {
    /**
     * Runs as a composable, so it runs again on each recomposition and rebuilds the ShopInfoRoute
     * call from the current field values.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Reading value during composition subscribes this call to the state, so replacing the
        // session recomposes the route with the new value; a null session is passed through
        // unchanged.
        val session = sessionDelegate.value
        // Only onPopBack is a fresh lambda on each run; each remember(navController) entry keeps
        // one callable instance until the controller changes, and then new instances wrap the new
        // controller.
        ShopInfoRoute(
            session = session,
            repository = shopRepository,
            terminalRepository = terminalRepository,
            networkStatus = networkStatus,
            onPopBack = { navController.popBackStack() },
            onBackToTables = remember(navController) { ShopInfoBackToTables(navController) },
            onOpenOrders = remember(navController) { ShopInfoOpenOrders(navController) },
            onOpenFastFood = remember(navController) { ShopInfoOpenFastFood(navController) },
            onOpenSettings = remember(navController) { ShopInfoOpenSettings(navController) },
        )
    }
}
