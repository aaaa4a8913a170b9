/*
 * Adapts openOrders(navController) into a plain () -> Unit callback for screens.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavOpenOrdersAction(
    private val navController: NavHostController,
) : Function0<Unit> {
  override fun invoke() {
    openOrders(navController)
  }
}
