/*
 * Shows the banquet order detail screen for the eventId taken from the back-stack entry, and its
 * back action pops one entry.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.ui.orders.BanquetOrderDetailScreen

/** `AppNav` 中宴会订单详情的 `composable` 目的地。 */
internal class BanquetOrderDetailDestination(
    private val banquetHallRepository: BanquetHallRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If there are no arguments or no eventId key, this falls back to an empty string, so the
        // detail screen always gets a non-null id.
        val eventId = entry.arguments?.getString("eventId") ?: ""
        BanquetOrderDetailScreen(
            repository = banquetHallRepository,
            orderQueryRepository = orderQueryRepository,
            eventId = eventId,
            onBack = { navController.popBackStack() },
        )
    }
}
