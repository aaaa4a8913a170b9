/*
 * Holds the cashier screen state in one flow and drives the deal picker used to build a custom
 * deal for the cart. Opening or retrying the picker marks it loading and starts an asynchronous
 * fetch tagged with the current picker token and session epoch, so that isCurrentDealPicker can
 * tell whether a result still belongs to the open picker. Toggles change per-group selections
 * within each group's limit, and confirming turns the selections into cart lines and closes the
 * picker.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel : ViewModel() {
    private val _state = MutableStateFlow(CashierUiState())
    private var customDealSequence = 0
    private var sessionEpoch = 0
    private var dealPickerToken = 0

    private fun openDealPicker(deal: DealUi) {
        // Only one picker can be open at a time, so a second open request is ignored until this
        // one is dismissed or confirmed.
        if (_state.value.dealPicker != null) return
        val epoch = sessionEpoch
        // A fresh token makes any fetch still running for an earlier picker fail the token check.
        val token = ++dealPickerToken
        _state.update {
            it.copy(
                dealPicker = DealPickerUi(deal = deal, loading = true),
            )
        }
        viewModelScope.launch { fetchDealPicker(deal, token, epoch) }
    }

    /** 重试加载配单明细（加载中时忽略）。 */
    fun retryDealPicker() {
        val target = _state.value.dealPicker ?: return
        if (target.loading) return
        val epoch = sessionEpoch
        val token = ++dealPickerToken
        _state.update {
            it.copy(
                dealPicker = it.dealPicker?.copy(
                    loading = true,
                    error = null,
                ),
            )
        }
        viewModelScope.launch { fetchDealPicker(target.deal, token, epoch) }
    }

    fun dismissDealPicker() {
        // Bumping the token makes a fetch still in flight for the closed picker stale, even if the
        // same deal is reopened later.
        dealPickerToken += 1
        _state.update { it.copy(dealPicker = null) }
    }

    fun toggleDealOption(groupId: String, menuItemId: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val picker = s.dealPicker ?: return@update s
            // 明细加载中或出错时忽略切换。
            if (picker.loading || picker.error != null) return@update s
            val group = picker.groups.find { it.id == groupId } ?: return@update s
            if (group.options.none { it.menuItemId == menuItemId }) return@update s
            val current = picker.selectedIds(groupId)
            val next = when {
                menuItemId in current -> current - menuItemId
                // With effectiveMax 2 and one item chosen the new item is added, but with two
                // already chosen the tap is ignored.
                current.size < group.effectiveMax -> current + menuItemId
                else -> return@update s // 已达上限，忽略
            }
            s.copy(
                dealPicker = picker.copy(
                    selections = picker.selections + (groupId to next),
                ),
            )
        }
    }

    fun confirmDealSelection() {
        val snapshot = _state.value
        if (snapshot.submitting) return
        val picker = snapshot.dealPicker ?: return
        if (!picker.canConfirm) return
        // Options keep group order, then option order within each group, not the order in which
        // they were tapped.
        val options = picker.groups.flatMap { group ->
            group.options.filter { option -> picker.isSelected(group.id, option.menuItemId) }
        }
        addCustomDeal(picker.deal, options)
        _state.update { it.copy(dealPicker = null) }
    }

    private fun addCustomDeal(deal: DealUi, options: List<DealGroupOptionUi>) {
        // Each added deal gets its own sequence number, so two identical deals still produce
        // distinct lines.
        val sequence = ++customDealSequence
        val chosenLines = customDealLines(deal, options, sequence)
        _state.update { s ->
            s.copy(
                cart = s.cart + chosenLines,
                submitError = if (s.submitOutcomeUnknown) s.submitError else null,
                submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null,
            )
        }
    }

    /**
     * A result counts only if the session, the token and the open deal's id all still match.
     */
    private fun isCurrentDealPicker(dealId: String, token: Int, epoch: Int): Boolean =
        epoch == sessionEpoch &&
            token == dealPickerToken &&
            _state.value.dealPicker?.deal?.id == dealId
}
