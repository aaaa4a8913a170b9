/*
 * Holds group checkout request fields, mapping each property to a snake_case key through
 * kotlinx.serialization.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only payType and idempotencyKey have no default, so decoding fails if either key is absent;
 * missing keys for other fields fall back to false, zero, empty or null.
 */
@Serializable
data class GroupCheckoutBody(
    @SerialName("pay_type") val payType: String,
    @SerialName("use_balance") val useBalance: Boolean = false,
    @SerialName("concession_cents") val concessionCents: Long = 0,
    @SerialName("concession_reason") val concessionReason: String = "",
    @SerialName("apply_deposit") val applyDeposit: Boolean = false,
    @SerialName("expected_deposit_cents") val expectedDepositCents: Long = 0,
    @SerialName("expected_total_cents") val expectedTotalCents: Long = 0,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("member_id") val memberId: String? = null,
)
