package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

/**
 * 票据资料侧数据：会员开票档案、手机号解析会员、批次开票上下文。
 */
class InvoiceProfileRepository(private val merchant: MerchantRepository) {

    /** 某会员的开票档案列表 */
    suspend fun listForMember(memberId: String): ApiResult<List<InvoiceProfileDto>> =
        merchant.listMemberInvoiceProfiles(memberId)

    /** 按手机号解析会员，成功时只取命中列表 */
    suspend fun lookupMembers(phoneSuffix: String): ApiResult<List<MemberLookupItemDto>> =
        when (val r = merchant.lookupOrderMember(phoneSuffix)) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.list)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /** 批次开票上下文 */
    suspend fun groupInvoiceContext(groupId: String): ApiResult<GroupInvoiceContextDto> =
        merchant.groupInvoiceContext(groupId)
}
