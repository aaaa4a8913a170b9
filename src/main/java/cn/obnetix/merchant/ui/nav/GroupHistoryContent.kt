/*
 * Shows the table-group history screen, giving GroupHistoryRoute its repositories and a back
 * callback remembered against the nav controller. It reads nothing from the back-stack entry.
 */
package cn.obnetix.merchant.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.order.GroupHistoryRoute

internal class GroupHistoryContent(
    private val tableGroupRepository: TableGroupRepository,
    private val invoiceRepository: InvoiceRepository,
    private val terminalRepository: TerminalRepository,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // When popBackStack finds nothing to pop it returns false, and backToTables is called, so
        // a back press with an empty stack still goes through backToTables.
        val backAction = remember(navController) { { if (!navController.popBackStack()) backToTables(navController) } }
        GroupHistoryRoute(
            repository = tableGroupRepository,
            invoiceRepository = invoiceRepository,
            terminalRepository = terminalRepository,
            onBack = backAction,
        )
    }
}
