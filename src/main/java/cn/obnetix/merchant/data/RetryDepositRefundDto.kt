/*
 * Holds a deposit refund retry result decoded from snake_case JSON; absent keys fall back to empty
 * strings or zero cents.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RetryDepositRefundDto(
    @SerialName("settlement_id") val settlementId: String = "",
    val status: String = "",
    @SerialName("deposit_refund_cents") val depositRefundCents: Long = 0,
    @SerialName("deposit_refund_status") val depositRefundStatus: String = "",
)
