/*
 * Shows the banquet hall screen for a destination that opens without a preselected event. It reads
 * the session for the owner flag and remembers the table-click and back callbacks. It then passes
 * them with the injected repositories to BanquetHallRoute, leaving initialEventId at the callee's
 * default.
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

private class BanquetHallTableRoute(
    private val banquetHallRepository: BanquetHallRepository,
    private val banquetTableRepository: TableRepository,
    private val banquetMenuRepository: MenuRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val reservationRepository: ReservationRepository,
    private val invoiceProfileRepository: InvoiceProfileRepository,
    private val navController: NavHostController,
    private val sessionDelegate: MutableState<Session?>,
) : @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The state read subscribes this composition, so signing in or out recomposes the screen
        // with a fresh owner flag.
        val session = sessionDelegate.value
        // A missing session yields false rather than null.
        val isOwner = session?.isOwner() == true
        // Remembered per navController, so BanquetHallRoute receives a stable callback. Opening
        // the same table twice in a row does not push a second copy of its order destination.
        val onTableClick = remember(navController) {
            { tableId: String ->
                navController.navigate(Routes.order(tableId)) { launchSingleTop = true }
                Unit
            }
        }
        // Discards popBackStack's Boolean result so the value matches the declared () -> Unit
        // type.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack(); Unit }
        }
        // The entry's arguments are never read here, so no event id reaches BanquetHallRoute.
        BanquetHallRoute(
            repository = banquetHallRepository,
            tableRepository = banquetTableRepository,
            menuRepository = banquetMenuRepository,
            isOwner = isOwner,
            orderQueryRepository = orderQueryRepository,
            reservationRepository = reservationRepository,
            invoiceProfileRepository = invoiceProfileRepository,
            onTableClick = onTableClick,
            onBack = onBack,
        )
    }
}
