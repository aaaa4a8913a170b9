/*
 * Function object that calls openSettings on the controller it was built with.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class TablesOpenSettings(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openSettings(navController)
}
