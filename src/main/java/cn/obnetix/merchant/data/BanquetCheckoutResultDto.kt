/*
 * Holds a banquet checkout result decoded with kotlinx.serialization; every field has a default,
 * so a missing JSON key yields zero or an empty string.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Amounts are whole cents in Long; the snake_case keys map to camelCase properties.
 */
@Serializable
data class BanquetCheckoutResultDto(
    @SerialName("settlement_id") val settlementId: String = "",
    @SerialName("gross_cents") val grossCents: Long = 0,
    @SerialName("concession_cents") val concessionCents: Long = 0,
    @SerialName("payable_cents") val payableCents: Long = 0,
    @SerialName("paid_cents") val paidCents: Long = 0,
    @SerialName("deposit_refund_cents") val depositRefundCents: Long = 0,
    @SerialName("deposit_refund_status") val depositRefundStatus: String = "",
    val tables: Int = 0,
)
