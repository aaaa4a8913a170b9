/*
 * Wraps backToTables(navController) as a no-argument callback that screens can hold.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class AppNavBackToTablesAction(
    private val navController: NavHostController,
) : Function0<Unit> {
  override fun invoke() {
    backToTables(navController)
  }
}
