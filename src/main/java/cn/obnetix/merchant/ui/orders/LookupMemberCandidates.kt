/*
 * Looks up members by the phone number currently in memberPhoneState, then either fills the
 * candidate list or posts a notice.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.OrderQueryRepository

internal suspend fun lookupMemberCandidates(
    orderQueryRepository: OrderQueryRepository?,
    memberPhoneState: MutableState<String>,
    memberCandidatesState: MutableState<List<MemberLookupItemDto>>,
    noticeState: MutableState<String?>,
) {
    val result = orderQueryRepository?.lookupMembers(memberPhoneState.value)
    if (result is ApiResult.Ok) {
        memberCandidatesState.value = result.value
    } else {
        // A null result, which means there is no repository, gets a fixed fallback text, and any
        // other failure gets an ErrorMapper message; the candidate list is left unchanged in both
        // cases.
        noticeState.value = result?.let { ErrorMapper.messageOf(it) } ?: "会员查询不可用"
    }
}
