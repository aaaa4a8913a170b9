/*
 * Runs openSettings with its stored controller whenever the shop-info route invokes it.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShopInfoOpenSettings(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openSettings(navController)
    }
}
