/*
 * Runs openOrders on its stored controller; ShiftDestination remembers one per controller.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class ShiftOpenOrders(
    private val navController: NavHostController,
) : () -> Unit {
    override fun invoke() {
        openOrders(navController)
    }
}
