/*
 * Renders the group-billing screen for one navigation destination, reading the group id from the
 * back-stack entry and handing it, the shared cashier view model and the billing repositories to
 * GroupBillingRoute. The session state decides whether the owner may unlock. Navigation back is
 * wired through two remembered callbacks built on the same NavHostController. When either the view
 * model or the id is absent, a blank page fills the screen instead.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel
import cn.obnetix.merchant.ui.order.GroupBillingRoute

/** 并台组账单入口；缺少收银 ViewModel 或 groupId 为空时显示空白页。 */
internal class AppNavGroupBillingEntry(
    private val cashierViewModel: CashierViewModel?,
    private val tableGroupRepository: TableGroupRepository,
    private val invoiceRepository: InvoiceRepository,
    private val invoiceProfileRepository: InvoiceProfileRepository,
    private val orderQueryRepository: OrderQueryRepository,
    private val terminalRepository: TerminalRepository,
    private val navController: NavHostController,
    private val sessionState: MutableState<Session?>,
) {
    /**
     * Called from the destination's content lambda with its AnimatedContentScope receiver as the
     * first argument (a composable extension-function type can't be a supertype).
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both missing arguments and a missing key collapse to an empty string here, so the single
        // blank check below covers all three cases.
        val groupId = entry.arguments?.getString("groupId").orEmpty()
        val vm = cashierViewModel
        if (vm != null && groupId.isNotBlank()) {
            // A null session, such as before login, counts as not owner, so unlocking is denied.
            val isOwner = sessionState.value?.isOwner ?: false
            // 返回栈为空时退回桌台
            val popOrBackToTables = remember(navController) {
                {
                    // popBackStack reports whether anything was popped, which is what drives the
                    // fallback.
                    val backed = navController.popBackStack()
                    if (!backed) {
                        backToTables(navController)
                    }
                }
            }
            // Keyed on navController so the same lambda instance survives recomposition and is
            // rebuilt only when the controller changes.
            val backToTables = remember(navController) { { backToTables(navController) } }
            GroupBillingRoute(
                groupId = groupId,
                tableGroupRepository = tableGroupRepository,
                cashierVm = vm,
                invoiceRepository = invoiceRepository,
                invoiceProfileRepository = invoiceProfileRepository,
                orderQueryRepository = orderQueryRepository,
                terminalRepository = terminalRepository,
                canOwnerUnlock = isOwner,
                onBack = popOrBackToTables,
                onBackToTables = backToTables,
            )
        } else {
            // Keeps the destination occupying the full screen even though nothing can be billed.
            Box(Modifier.fillMaxSize())
        }
    }
}
