/*
 * Maps startup results and post-action events to navigation targets. Each intent object carries a
 * route plus back-stack flags, and the startup screen is chosen per StartupResult variant.
 */
@file:JvmName("RoutesKt")

package cn.obnetix.merchant.ui.nav

import cn.obnetix.merchant.data.StartupResult

/** 先重置收银状态，再重新执行启动流程。 */
internal fun restartStartupAfterBlocked(resetCashier: () -> Unit, restartStartup: () -> Unit) {
    resetCashier()
    restartStartup()
}

internal fun ordersNavIntent(): OrdersNavIntent = OrdersNavIntent(
    popUpTo = Routes.Orders,
    inclusive = false,
    singleTop = true,
)

internal fun fastFoodNavIntent(): FastFoodNavIntent = FastFoodNavIntent(
    popUpTo = Routes.FastFood,
    inclusive = false,
    singleTop = true,
)

/**
 * After payment the user goes back to Tables. No singleTop flag is set here, unlike the orders and
 * fast-food intents.
 */
internal fun afterPaidNav(): AfterPaidNav = AfterPaidNav(
    popUpTo = Routes.Tables,
    inclusive = false,
)

/**
 * The when covers every Navigable case. Ready is matched by type, while the other three are single
 * objects.
 */
internal fun startupRoute(result: StartupResult.Navigable): String = when (result) {
    is StartupResult.Ready -> Routes.Tables
    StartupResult.NeedsLogin -> Routes.Login
    StartupResult.SeatExpired -> Routes.SeatExpired
    StartupResult.Closed -> Routes.Closed
}
