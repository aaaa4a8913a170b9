/*
 * Holds the JSON body for a checkout that carries a scanned auth code, mapping each property to a
 * snake_case key, with amounts as whole cents.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only idempotencyKey and authCode lack defaults, so callers must always supply them; other fields
 * fall back to defaults, which the kotlinx Json encoder leaves out unless encodeDefaults is
 * enabled.
 */
@Serializable
data class GroupScanCheckoutBody(
    @SerialName("pay_type") val payType: String = "wechat",
    @SerialName("use_balance") val useBalance: Boolean = false,
    @SerialName("concession_cents") val concessionCents: Long = 0,
    @SerialName("concession_reason") val concessionReason: String = "",
    @SerialName("apply_deposit") val applyDeposit: Boolean = false,
    @SerialName("expected_deposit_cents") val expectedDepositCents: Long = 0,
    @SerialName("expected_total_cents") val expectedTotalCents: Long = 0,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("auth_code") val authCode: String,
)
