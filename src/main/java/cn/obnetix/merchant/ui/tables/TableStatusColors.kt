/*
 * Maps each table status to its foreground color token from the theme, so table cards take their
 * status colors from one place.
 */
package cn.obnetix.merchant.ui.tables

import cn.obnetix.merchant.ui.theme.StatusDiningFg
import cn.obnetix.merchant.ui.theme.StatusIdleFg
import cn.obnetix.merchant.ui.theme.StatusOverdueFg
import cn.obnetix.merchant.ui.theme.StatusPendingFg

object TableStatusColors {
    val Idle = StatusIdleFg
    val InUse = StatusDiningFg
    val PendingCheckout = StatusPendingFg
    val Overtime = StatusOverdueFg
}
