/*
 * Runs openSettings with the controller captured when ShiftDestination remembered it.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShiftOpenSettings(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openSettings(navController)
    }
}
