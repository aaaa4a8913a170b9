/*
 * Callable wrapper that hands the stored controller to backToTables each time it runs.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShopInfoBackToTables(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        backToTables(navController)
    }
}
