/*
 * Callable that runs openSettings on the controller captured at construction time.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavOpenSettings(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openSettings(navController)
    }
}
