package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 分组发票上下文（成员列表） */
@Serializable
data class GroupInvoiceContextDto(
    val members: List<GroupInvoiceMemberDto> = emptyList(),
)
