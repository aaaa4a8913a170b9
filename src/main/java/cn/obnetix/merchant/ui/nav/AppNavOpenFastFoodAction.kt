/*
 * Adapts openFastFood(navController) into a () -> Unit callback that a screen can hold.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavOpenFastFoodAction(
    private val navController: NavHostController,
) : Function0<Unit> {
  override fun invoke() {
    openFastFood(navController)
  }
}
