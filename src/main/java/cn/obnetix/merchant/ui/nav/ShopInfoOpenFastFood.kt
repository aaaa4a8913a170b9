/*
 * Runs openFastFood on its stored controller; ShopInfoDestination remembers one instance per
 * controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShopInfoOpenFastFood(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openFastFood(navController)
    }
}
