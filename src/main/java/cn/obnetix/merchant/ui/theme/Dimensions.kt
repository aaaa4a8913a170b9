/*
 * Holds fixed layout sizes for the cashier screen and chooses the table and cart pane widths from
 * the width available.
 */
package cn.obnetix.merchant.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object Dimensions {
    val railWidth: Dp = 72.dp
    val TablePaneCompact: Dp = 280.dp
    val CartPaneCompact: Dp = 340.dp
    val TablePaneWide: Dp = 300.dp
    val CartPaneWide: Dp = 360.dp
    val LargeScreenMinWidth: Dp = 1_100.dp
    val touchTarget: Dp = 48.dp
    val menuCardMinWidth: Dp = 160.dp

    data class CashierPanes(val tablePane: Dp, val cartPane: Dp)

    /**
     * Widths of 1100dp or more get 300dp and 360dp panes. A 1000dp width falls below that and gets
     * 280dp and 340dp.
     */
    fun panesFor(availableWidth: Dp): CashierPanes =
        if (availableWidth >= LargeScreenMinWidth) {
            CashierPanes(TablePaneWide, CartPaneWide)
        } else {
            CashierPanes(TablePaneCompact, CartPaneCompact)
        }
}
