/*
 * Serializes a payment request built around a scanned auth code, with print, rounding,
 * expected-total and terminal options under snake_case keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ScanPayBody(
    @SerialName("auth_code") val authCode: String,
    @EncodeDefault @SerialName("print_receipt") val printReceipt: Boolean = false,
    @SerialName("print_queue_ticket") val printQueueTicket: Boolean = false,
    @EncodeDefault @SerialName("round_mode") val roundMode: String = "none",
    @SerialName("expected_total_cents") val expectedTotalCents: Long = 0,
    @SerialName("terminal_id") val terminalId: String = ""
)
