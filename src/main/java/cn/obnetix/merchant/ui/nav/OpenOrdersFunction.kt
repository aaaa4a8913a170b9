/*
 * Wraps the openOrders helper as a Function0 so callers can remember one stable instance.
 */
package cn.obnetix.merchant.ui.nav

import androidx.navigation.NavHostController

internal class OpenOrdersFunction(private val navController: NavHostController) : Function0<Unit> {
    override fun invoke() {
        openOrders(navController)
    }
}
