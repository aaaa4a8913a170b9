/*
 * Renders the order detail destination by taking the order id from the back stack entry and
 * passing it, the current session and the repositories to OrderDetailRoute, along with navigation
 * callbacks. Shared navigations use the Function0 wrappers, remembered per NavHostController. Back
 * pops the stack, and refund navigates to a route built from the order id.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.orders.OrderDetailRoute

internal class OrderDetailContent(
    private val orderQueryRepository: OrderQueryRepository,
    private val invoiceRepository: InvoiceRepository,
    private val terminalRepository: TerminalRepository,
    private val banquetEnabled: Boolean,
    private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle or orderId key yields an empty string rather than null, and
        // that value also feeds the refund route.
        val orderId = entry.arguments?.getString("orderId").orEmpty()
        val session = sessionDelegate.value
        // The refund callback also uses orderId as a remember key, so a new id produces a lambda
        // that targets the matching refund route.
        OrderDetailRoute(
            session = session,
            orderId = orderId,
            orderQueryRepository = orderQueryRepository,
            invoiceRepository = invoiceRepository,
            terminalRepository = terminalRepository,
            banquetEnabled = banquetEnabled,
            onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } },
            onBackToTables = remember(navController) { BackToTablesFunction(navController) },
            onOpenOrders = remember(navController) { OpenOrdersFunction(navController) },
            onOpenFastFood = remember(navController) { OpenFastFoodFunction(navController) },
            onOpenSettings = remember(navController) { OpenSettingsFunction(navController) },
            onOpenRefund = remember(navController, orderId) {
                { navController.navigate(Routes.refund(orderId)) }
            },
        )
    }
}
