/*
 * Serializable request that sends a customer receipt to one printer, using snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Batch numbers default to an empty list, and the total stays off unless showTotal is set true.
 */
@Serializable
data class PrintCustomerReceiptRequest(
    @SerialName("printer_id") val printerId: String,
    val scope: String,
    @SerialName("batch_nos") val batchNos: List<Int> = emptyList(),
    @SerialName("show_total") val showTotal: Boolean = false,
)
