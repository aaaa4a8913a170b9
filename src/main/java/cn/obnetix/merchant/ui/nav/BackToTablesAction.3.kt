/*
 * Wraps backToTables for this controller as a reusable no-argument callback object.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class BackToTablesAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        backToTables(navController)
    }
}
