/*
 * Function object that calls openOrders on the controller it was built with.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class TablesOpenOrders(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openOrders(navController)
}
