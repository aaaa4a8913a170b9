/*
 * Serializable request body for updating a terminal, with both fields optional and defaulting to
 * null.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateTerminalBody(
    val name: String? = null,
    @SerialName("receipt_printer_id")
    val receiptPrinterId: String? = null,
)
