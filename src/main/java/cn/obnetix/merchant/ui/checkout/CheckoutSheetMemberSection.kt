package cn.obnetix.merchant.ui.checkout

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** 会员区卡片内容。 */
internal fun checkoutSheetMemberSection(
    state: CheckoutUiState,
    onMemberSuffixDigit: (Char) -> Unit,
    onMemberSuffixBackspace: () -> Unit,
    onMemberSuffixClear: () -> Unit,
    onLookupMember: () -> Unit,
    onAttachMember: (String) -> Unit,
    onDetachMember: () -> Unit,
    onUseBalanceChange: (Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    MemberSection(
        state                   = state,
        onMemberSuffixDigit     = onMemberSuffixDigit,
        onMemberSuffixBackspace = onMemberSuffixBackspace,
        onMemberSuffixClear     = onMemberSuffixClear,
        onLookupMember          = onLookupMember,
        onAttachMember          = onAttachMember,
        onDetachMember          = onDetachMember,
        onUseBalanceChange      = onUseBalanceChange,
    )
}
