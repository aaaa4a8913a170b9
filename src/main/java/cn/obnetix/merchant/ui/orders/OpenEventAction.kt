/*
 * Adapts one history entry into a no-argument callback that passes its event id to onOpenEvent.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.data.BanquetHistoryDto

internal class OpenEventAction(
    private val onOpenEvent: (String) -> Unit,
    private val h: BanquetHistoryDto,
) : () -> Unit {
    override fun invoke() {
        onOpenEvent(h.eventId)
    }
}
