/*
 * Function object that, when invoked, runs openSettings on the held navController.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

private class OpenSettingsAction(private val navController: NavHostController) : () -> Unit {
    override fun invoke() =
        openSettings(navController)
}
