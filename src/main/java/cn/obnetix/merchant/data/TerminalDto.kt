/*
 * Decodes a terminal record, using empty strings for any missing name or receipt printer fields,
 * and converts it to Terminal.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TerminalDto(
    val id: String,
    val name: String = "",
    @SerialName("receipt_printer_id") val receiptPrinterId: String = "",
    @SerialName("receipt_printer_name") val receiptPrinterName: String = "",
) {
    /**
     * Arguments are positional, so Terminal's constructor parameter order must match this order.
     */
    fun toTerminal(): Terminal =
        Terminal(id, name, receiptPrinterId, receiptPrinterName)
}
