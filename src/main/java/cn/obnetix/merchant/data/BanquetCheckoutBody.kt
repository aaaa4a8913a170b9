package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 结账（收款） */
@Serializable
data class BanquetCheckoutBody(
    @SerialName("pay_type") val payType: String,
    @SerialName("use_balance") val useBalance: Boolean = false,
    @SerialName("concession_cents") val concessionCents: Long = 0L,
    @SerialName("concession_reason") val concessionReason: String = "",
    @SerialName("expected_total_cents") val expectedTotalCents: Long = 0L,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("apply_deposit") val applyDeposit: Boolean = false,
    @SerialName("expected_deposit_cents") val expectedDepositCents: Long = 0L,
    @SerialName("idempotency_key") val idempotencyKey: String,
    @SerialName("transaction_id") val transactionId: String = "",
)
