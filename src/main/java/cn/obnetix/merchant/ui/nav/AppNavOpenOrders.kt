/*
 * Callable wrapper running openOrders with the controller given at construction.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavOpenOrders(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openOrders(navController)
    }
}
