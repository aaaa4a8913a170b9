/*
 * Function object that runs openOrders with the navigation controller it holds.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class QueueOpenOrders(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openOrders(navController)
}
