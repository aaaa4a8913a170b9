/*
 * Callable wrapper passing the stored controller to openFastFood on each invocation.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShiftOpenFastFood(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openFastFood(navController)
    }
}
