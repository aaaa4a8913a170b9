/*
 * Maps each order tone one to one onto the shared status tone used for rendering.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.ui.common.StatusTone

fun OrderTone.statusTone(): StatusTone =
    when (this) {
        OrderTone.Pending -> StatusTone.PENDING_PAY
        OrderTone.Active -> StatusTone.DINING
        OrderTone.Done -> StatusTone.IDLE
        OrderTone.Muted -> StatusTone.MUTED
    }
