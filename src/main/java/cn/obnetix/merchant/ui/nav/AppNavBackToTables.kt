/*
 * Callable that passes its stored controller to backToTables when invoked.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavBackToTables(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        backToTables(navController)
    }
}
