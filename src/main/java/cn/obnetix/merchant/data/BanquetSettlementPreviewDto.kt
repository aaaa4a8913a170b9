package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 宴会结算预览 DTO
 */
@Serializable
data class BanquetSettlementPreviewDto(
    @SerialName("event_id") val eventId: String = "",
    @SerialName("event_name") val eventName: String = "",
    val status: String = "",
    @SerialName("gross_cents") val grossCents: Long = 0L,
    @SerialName("concession_cents") val concessionCents: Long = 0L,
    @SerialName("payable_cents") val payableCents: Long = 0L,
    @SerialName("deposit_available_cents") val depositAvailableCents: Long = 0L,
    @SerialName("deposit_default_cents") val depositDefaultCents: Long = 0L,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("active_count") val activeCount: Int = 0,
    @SerialName("empty_count") val emptyCount: Int = 0,
    @SerialName("blocked_reason") val blockedReason: String = "",
)
