/*
 * Shows the banquet hall screen for a navigation destination whose back stack entry may carry an
 * "eventId" argument. On each composition it reads the session, derives the owner flag and builds
 * remembered navigation callbacks. It then passes these and the injected repositories to
 * BanquetHallRoute.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

internal class BanquetHallEventRoute(
    private val banquetHallRepository: BanquetHallRepository,
    private val banquetTableRepository: TableRepository,
    private val banquetMenuRepository: MenuRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val reservationRepository: ReservationRepository,
    private val invoiceProfileRepository: InvoiceProfileRepository,
    private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the MutableState during composition makes a session change recompose this
        // destination and recompute isOwner.
        val session = sessionDelegate.value
        // A null session counts as not owner, so only an explicit true grants owner rights.
        val isOwner = session?.isOwner == true
        // This is null when the entry has no arguments or no "eventId" key; on the history route
        // (banquet-hall/history/{eventId}) it opens the history instead of an event.
        val eventId = entry.arguments?.getString("eventId")
        val isHistory = entry.destination.route?.startsWith("banquet-hall/history") == true
        // Keying on navController keeps one lambda instance across recompositions. launchSingleTop
        // stops repeated taps on a table from stacking duplicate order screens.
        val onTableClick = remember(navController) {
            { tableId: String ->
                navController.navigate(Routes.order(tableId)) { launchSingleTop = true }
                Unit
            }
        }
        // popBackStack returns a Boolean, so the trailing Unit makes the lambda fit () -> Unit.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        BanquetHallRoute(
            repository = banquetHallRepository,
            tableRepository = banquetTableRepository,
            menuRepository = banquetMenuRepository,
            isOwner = isOwner,
            orderQueryRepository = orderQueryRepository,
            reservationRepository = reservationRepository,
            invoiceProfileRepository = invoiceProfileRepository,
            onTableClick = onTableClick,
            initialEventId = eventId.takeUnless { isHistory },
            initialHistoryEventId = eventId.takeIf { isHistory },
            onBack = onBack,
        )
    }
}
