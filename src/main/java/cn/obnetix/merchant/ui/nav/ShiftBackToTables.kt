/*
 * Callable that calls backToTables with the controller captured at construction.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShiftBackToTables(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        backToTables(navController)
    }
}
