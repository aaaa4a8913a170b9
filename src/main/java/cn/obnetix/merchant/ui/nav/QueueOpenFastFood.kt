/*
 * Function object that runs openFastFood with the navigation controller it holds.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class QueueOpenFastFood(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() = openFastFood(navController)
}
