/*
 * Carries checkout options and the expected total in cents as one serializable value, with
 * snake_case names for every field.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any of the seven names is absent.
 */
@Serializable
data class CheckoutBody(
    @SerialName("pay_type") val payType: String,
    @SerialName("round_mode") val roundMode: String,
    @SerialName("expected_total_cents") val expectedTotalCents: Long,
    @SerialName("print_receipt") val printReceipt: Boolean,
    @SerialName("terminal_id") val terminalId: String,
    @SerialName("print_queue_ticket") val printQueueTicket: Boolean,
    @SerialName("use_balance") val useBalance: Boolean,
)
