/*
 * Kotlinx-serializable printer record whose snake_case JSON keys map to camelCase properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when id or print_count is absent, because only those two have no default.
 */
@Serializable
data class PrinterDto(
    val id: String,
    val name: String = "",
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("print_count") val printCount: Int,
    @SerialName("is_receipt_printer") val isReceiptPrinter: Boolean = false
)
