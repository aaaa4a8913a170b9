/*
 * Decodes a JSON object of receipt printing options into an immutable data class, mapping
 * snake_case keys to properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys still decode: empty strings except the fixed table
 * label, empty lists, zero amount, false flags.
 */
@Serializable
data class CustomerReceiptOptionsDto(
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("table_label") val tableLabel: String = "桌号",
    @SerialName("table_value") val tableValue: String = "",
    @SerialName("is_multi_batch") val isMultiBatch: Boolean = false,
    val batches: List<CustomerReceiptBatchDto> = emptyList(),
    val printers: List<CustomerReceiptPrinterDto> = emptyList(),
    @SerialName("default_printer_id") val defaultPrinterId: String = "",
    @SerialName("payable_amount") val payableAmount: Double = 0.0,
    @SerialName("show_total_default") val showTotalDefault: Boolean = false,
)
