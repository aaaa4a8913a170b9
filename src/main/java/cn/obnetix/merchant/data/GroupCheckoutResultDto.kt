/*
 * Holds the result of a group checkout settlement, decoded by kotlinx.serialization from
 * snake_case JSON keys, with every money amount kept as whole cents in a Long.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string or zero
 * instead of failing the decode.
 */
@Serializable
data class GroupCheckoutResultDto(
    @SerialName("settlement_id") val settlementId: String = "",
    @SerialName("gross_cents") val grossCents: Long = 0,
    @SerialName("concession_cents") val concessionCents: Long = 0,
    @SerialName("concession_reason") val concessionReason: String = "",
    @SerialName("concession_by_name") val concessionByName: String = "",
    @SerialName("deposit_applied_cents") val depositAppliedCents: Long = 0,
    @SerialName("deposit_refund_cents") val depositRefundCents: Long = 0,
    @SerialName("deposit_refund_status") val depositRefundStatus: String = "",
    @SerialName("paid_cents") val paidCents: Long = 0,
)
