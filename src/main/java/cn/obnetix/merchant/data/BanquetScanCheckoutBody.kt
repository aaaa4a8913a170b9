/*
 * Describes the JSON body for checking out a banquet by scanning a payment code, with snake_case
 * keys fixed by SerialName.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only idempotencyKey and authCode lack defaults, so every caller must pass them; the rest default
 * to a scan payment with no concession, member or deposit, and all amounts are whole cents.
 */
@Serializable
data class BanquetScanCheckoutBody(
    @SerialName("pay_type") val payType: String = "scan",
    @SerialName("concession_cents") val concessionCents: Long = 0,
    @SerialName("concession_reason") val concessionReason: String = "",
    @SerialName("expected_total_cents") val expectedTotalCents: Long = 0,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("apply_deposit") val applyDeposit: Boolean = false,
    @SerialName("expected_deposit_cents") val expectedDepositCents: Long = 0,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("auth_code") val authCode: String,
)
