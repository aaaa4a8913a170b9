/*
 * Callable form of openOrders, bound to one controller for the shop-info screen.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShopInfoOpenOrders(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openOrders(navController)
    }
}
