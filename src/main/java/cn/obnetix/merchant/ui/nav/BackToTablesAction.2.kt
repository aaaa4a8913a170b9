/*
 * Wraps the shared back-to-tables navigation as a no-argument callback bound to one controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class BackToTablesAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        backToTables(navController)
    }
}
