/*
 * Pairs printer_name with its printed entries; missing fields decode as an empty string or list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerReceiptResultDto(
    @SerialName("printer_name") val printerName: String = "",
    val printed: List<CustomerReceiptPrintedDto> = emptyList(),
)
