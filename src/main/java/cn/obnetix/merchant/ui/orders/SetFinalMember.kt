/*
 * Records the chosen member as an event's final member. On success it posts a notice, clears
 * memberTargetState and increments reloadState.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto
import cn.obnetix.merchant.data.MemberLookupItemDto

internal suspend fun setFinalMember(
    repository: BanquetHallRepository,
    h: BanquetHistoryDto,
    m: MemberLookupItemDto,
    noticeState: MutableState<String?>,
    memberTargetState: MutableState<BanquetHistoryDto?>,
    reloadState: MutableIntState,
) {
    val r = repository.setFinalMember(h.eventId, m.memberId)
    if (r is ApiResult.Ok) {
        noticeState.value = "最终会员已补录"
        // Clearing the target ends member selection for this entry until ResetMemberStateAction
        // sets it again.
        memberTargetState.value = null
        // Bump the reload counter so the order list is fetched again
        val i = reloadState.intValue
        reloadState.intValue = i + 1
    } else {
        // On failure the target and the reload counter are left untouched.
        noticeState.value = ErrorMapper.messageOf(r)
    }
}
