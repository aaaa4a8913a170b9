/*
 * Function object that, when invoked, runs openFastFood on the held navController.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class OpenFastFoodAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() =
        openFastFood(navController)
}
