/*
 * Invokes openFastFood with its stored controller; equality is by instance identity.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavOpenFastFood(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openFastFood(navController)
    }
}
