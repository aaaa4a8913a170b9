/*
 * Function object that runs openSettings with the navigation controller it holds.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class QueueOpenSettings(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openSettings(navController)
}
