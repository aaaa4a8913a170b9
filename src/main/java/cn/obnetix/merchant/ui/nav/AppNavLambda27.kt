/*
 * Shows the banquet hall screen by wiring its hall, table, menu, order, reservation and invoice
 * repositories into BanquetHallRoute. Table viewing depends on the current session being an
 * owner's. Creating an order for a table goes to that table's order route. The optional eventId
 * argument tells the hall which event to focus on.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.ReservationRepository
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.ui.banquethall.BanquetHallRoute

/** `AppNav` 中宴会厅的 `composable` 目的地。 */
internal class AppNavLambda27(
    private val banquetHallRepository: BanquetHallRepository,
    private val banquetTableRepository: TableRepository,
    private val banquetMenuRepository: MenuRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val reservationRepository: ReservationRepository,
    private val invoiceProfileRepository: InvoiceProfileRepository,
    private val navController: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    /**
     * Reading sessionState.value inside this composable means a session change recomposes the hall
     * and re-evaluates canViewTables.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // canViewTables is false both for a null session and for a non-owner session, because only
        // a true result of isOwner() passes the == true check.
        BanquetHallRoute(
            hallRepo = banquetHallRepository,
            tableRepo = banquetTableRepository,
            menuRepo = banquetMenuRepository,
            canViewTables = sessionState.value?.isOwner() == true,
            orderQueryRepo = orderQueryRepository,
            reservationRepo = reservationRepository,
            invoiceProfileRepo = invoiceProfileRepository,
            onCreateOrder = { tableId -> navController.navigate(Routes.order(tableId)) {
                // Repeated create taps while that order destination is on top reuse it instead of
                // pushing another copy.
                launchSingleTop = true
            } },
            focusEventId = entry.arguments?.getString("eventId"),
            onBack = { navController.popBackStack() },
        )
    }
}
