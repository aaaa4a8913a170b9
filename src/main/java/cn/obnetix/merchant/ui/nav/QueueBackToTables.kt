/*
 * Function object that runs backToTables with the navigation controller it holds.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class QueueBackToTables(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = backToTables(navController)
}
