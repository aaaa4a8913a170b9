/*
 * Captures the member section's state, its seven callbacks and one changed value, and on each
 * invoke passes them to restartMemberSection with the given composer and int.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.runtime.Composer

internal class MemberSectionRestartLambda(
    val state: CheckoutUiState,
    val onMemberSuffixDigit: (Char) -> Unit,
    val onMemberSuffixBackspace: () -> Unit,
    val onMemberSuffixClear: () -> Unit,
    val onLookupMember: () -> Unit,
    val onAttachMember: (String) -> Unit,
    val onDetachMember: () -> Unit,
    val onUseBalanceChange: (Boolean) -> Unit,
    val changed: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        // Same positional order as the fields.
        restartMemberSection(state, onMemberSuffixDigit, onMemberSuffixBackspace, onMemberSuffixClear, onLookupMember, onAttachMember, onDetachMember, onUseBalanceChange, changed, composer, force)
    }
}
