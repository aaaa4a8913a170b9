/*
 * Serializable request body carrying only the printer_id field.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TestPrintBody(
    @SerialName("printer_id") val printerId: String,
)
