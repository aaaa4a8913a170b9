/*
 * Function object that, when invoked, runs backToTables on the held navController.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class BackToTablesAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() =
        backToTables(navController)
}
