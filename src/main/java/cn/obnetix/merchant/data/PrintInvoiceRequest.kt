/*
 * Serializable request body holding one terminal identifier, sent under the JSON key terminal_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault keeps terminal_id in the output even while it stays empty.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PrintInvoiceRequest(
    @EncodeDefault @SerialName("terminal_id") val terminalId: String = "",
)
