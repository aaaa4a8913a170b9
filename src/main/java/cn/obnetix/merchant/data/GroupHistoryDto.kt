package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 已结账历史条目 */
@Serializable
data class GroupHistoryDto(
    val id: String,
    val name: String = "",
    val status: String = "",
    @SerialName("closed_at") val closedAt: String? = null,
    val tables: List<String> = emptyList(),
    val items: List<GroupItemDto> = emptyList(),
    val events: List<GroupEventDto> = emptyList(),
    @SerialName("gross_cents") val grossCents: Long = 0,
    // 团单优惠
    @SerialName("concession_cents") val concessionCents: Long = 0,
    @SerialName("concession_reason") val concessionReason: String = "",
    @SerialName("concession_by_name") val concessionByName: String = "",
    // 预付抵扣
    @SerialName("deposit_applied_cents") val depositAppliedCents: Long = 0,
    @SerialName("paid_cents") val paidCents: Long = 0,
    @SerialName("settlement_id") val settlementId: String? = null,
    @SerialName("order_count") val orderCount: Int = 0,
    @SerialName("primary_order_id") val primaryOrderId: String? = null,
    // 会员付款标记 + 用户侧发票抬头 + 发票记录
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("member_name") val memberName: String = "",
    @SerialName("invoice_profile_title") val invoiceProfileTitle: String = "",
    @SerialName("invoice_profile_title_type") val invoiceProfileTitleType: String = "",
    @SerialName("invoice_profile_tax_no") val invoiceProfileTaxNo: String = "",
    @SerialName("invoice_status") val invoiceStatus: String = "",
    @SerialName("invoice_title") val invoiceTitle: String = "",
    @SerialName("invoice_amount_cents") val invoiceAmountCents: Long = 0,
)
