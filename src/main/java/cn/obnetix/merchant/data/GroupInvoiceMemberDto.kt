package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 开票成员列表条目。
 */
@Serializable
data class GroupInvoiceMemberDto(
    @SerialName("member_id") val memberId: String,
    val name: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("available_cents") val availableCents: Long = 0,
    @SerialName("order_count") val orderCount: Int = 0,
    val profiles: List<InvoiceProfileDto> = emptyList(),
)
