/*
 * Function object that calls openFastFood on the controller it was built with.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class TablesOpenFastFood(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openFastFood(navController)
}
