/*
 * Holds one table's id together with its display label.
 */
package cn.obnetix.merchant.ui.reservation

internal data class SeatTableOption(
    val tableId: String,
    val label: String,
)
