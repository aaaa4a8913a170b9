/*
 * Callback that makes one history entry the member target and clears the phone field and candidate
 * list left by any earlier lookup.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.data.BanquetHistoryDto
import cn.obnetix.merchant.data.MemberLookupItemDto

internal class ResetMemberStateAction(
    private val h: BanquetHistoryDto,
    private val memberTargetState: MutableState<BanquetHistoryDto?>,
    private val memberPhoneState: MutableState<String>,
    private val memberCandidatesState: MutableState<List<MemberLookupItemDto>>,
) : () -> Unit {
    override fun invoke() {
        memberTargetState.value = h
        // Both are emptied so another entry's search results do not carry over to this one.
        memberPhoneState.value = ""
        memberCandidatesState.value = emptyList()
    }
}
