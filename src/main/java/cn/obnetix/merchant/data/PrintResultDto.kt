/*
 * Print outcome whose fields all have defaults, so missing JSON keys decode as false or empty.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PrintResultDto(
    val requested: Boolean = false,
    val ok: Boolean = false,
    @SerialName("printer_name") val printerName: String = "",
    val error: String = "",
)
