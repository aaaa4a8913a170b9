/*
 * Wraps openOrders for this controller as a reusable no-argument callback object.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class OpenOrdersAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        openOrders(navController)
    }
}
