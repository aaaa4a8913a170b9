/*
 * Request body holding one settlement id, sent as settlement_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The field has no default, so decoding JSON that lacks settlement_id fails.
 */
@Serializable
data class RetryDepositRefundBody(
    @SerialName("settlement_id") val settlementId: String,
)
