/*
 * Wraps the shared open-orders navigation as a no-argument callback bound to one controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class OpenOrdersAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        openOrders(navController)
    }
}
