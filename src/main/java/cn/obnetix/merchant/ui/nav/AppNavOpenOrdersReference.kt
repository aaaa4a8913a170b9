/*
 * Wraps openOrders as a no-argument callback object bound to one navigation controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavOpenOrdersReference(private val navController: NavHostController,) : () -> Unit
    {
  override fun invoke() {
    openOrders(navController)
  }
}
