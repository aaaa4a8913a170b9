/*
 * Click handler that passes the row's tableId to onOpenTable, and does nothing when the table's
 * status is "cancelled".
 */
package cn.obnetix.merchant.ui.banquethall

import cn.obnetix.merchant.data.BanquetEventTableDto

internal class OpenTableClick(
    private val t: BanquetEventTableDto,
    private val onOpenTable: (tableId: String) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        if (t.status != "cancelled") onOpenTable(t.tableId)
    }
}
