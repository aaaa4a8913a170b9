/*
 * Wraps the shared open-fast-food navigation as a no-argument callback bound to one controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class OpenFastFoodAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        openFastFood(navController)
    }
}
