/*
 * Holds the fast-food cashier's state in one StateFlow. A tapped deal either goes straight into
 * the cart or passes through a single deal picker overlay. Opening, retrying or dismissing the
 * picker bumps a shared token, so a fetch started under an older token fails isCurrentDealPicker.
 * While an order is being created, taps, toggles and confirms are ignored.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.ui.cashier.DealGroupOptionUi
import cn.obnetix.merchant.ui.cashier.DealPickerUi
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.addFixedDealToCart
import cn.obnetix.merchant.ui.cashier.customDealLines
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FastFoodViewModel : ViewModel() {

    private val _state = MutableStateFlow(FastFoodUiState())

    // 套餐配置弹层 token —— 过期重试/关闭 丢弃该套餐的在途请求，
    // 这样后打开的弹层不会被先打开的弹层的慢响应覆盖。
    private var dealPickerToken = 0

    /** 自定义套餐行 id 序号 —— 同一套餐可多次加购，每份单独成行。 */
    private var customDealSequence = 0

    // ==================== 待结账购物车 ====================

    /** 点套餐：固定套餐直接进购物车；自定义套餐先弹出套餐配置弹层。 */
    fun tapDeal(deal: DealUi) {
        val current = _state.value
        if (current.creating) return
        // 单层：已有弹层时的 tap 是误触 —— 丢弃，绝不覆盖开着的那套 groups/selections。
        if (current.dealPicker != null) return
        // Custom deals need their option groups loaded before anything can be added, but fixed
        // deals need nothing more.
        if (deal.isCustom) openDealPicker(deal) else addFixedDeal(deal)
    }

    /** 固定套餐：成套一行进购物车，固定不可编辑。 */
    private fun addFixedDeal(deal: DealUi) {
        _state.update {
            // The existing createError is kept only while createOutcomeUnknown is set, and it is
            // cleared otherwise.
            it.copy(
                cart = addFixedDealToCart(it.cart, deal),
                // 购物车变了，当前态盒不再描述这笔结果。
                createError = if (it.createOutcomeUnknown) it.createError else null,
            )
        }
    }

    /** 拉自定义套餐的可选项开弹层。 */
    private fun openDealPicker(deal: DealUi) {
        // 已有弹层就不再开 —— 绝不覆盖正在收集的 groups/selections。
        if (_state.value.dealPicker != null) return
        // The token is bumped before the loading picker is published, so a fetch from any earlier
        // picker no longer matches.
        dealPickerToken++
        val token = dealPickerToken
        _state.update { it.copy(dealPicker = DealPickerUi(deal = deal, loading = true)) }
        viewModelScope.launch { fetchDealPicker(deal, token) }
    }

    /** 弹层里重试可选项拉取。 */
    fun retryDealPicker() {
        val current = _state.value.dealPicker ?: return
        // This stops a second concurrent fetch for the same picker.
        if (current.loading) return
        dealPickerToken++
        val token = dealPickerToken
        // Setting loading and clearing error together also blocks toggles until the new options
        // arrive.
        _state.update { it.copy(dealPicker = it.dealPicker?.copy(loading = true, error = null)) }
        viewModelScope.launch { fetchDealPicker(current.deal, token) }
    }

    /** 关闭套餐配置弹层、丢弃本次选择。 */
    fun dismissDealPicker() {
        // 令所有在途拉取作废，保持关闭即关闭。
        dealPickerToken++
        _state.update { it.copy(dealPicker = null) }
    }

    /** 在套餐配置弹层里翻转 [menuItemId] 在 [groupId] 下的勾选。
     *
     * 加载中和拉取失败时丢弃。成员不在该组或已达组最多选的点击也被拒。 */
    fun toggleDealOption(groupId: String, menuItemId: String) {
        if (_state.value.creating) return
        _state.update { current ->
            val picker = current.dealPicker ?: return@update current
            if (picker.loading || picker.error != null) return@update current
            val group = picker.groups.firstOrNull { it.id == groupId } ?: return@update current
            if (group.options.none { it.menuItemId == menuItemId }) return@update current
            // With effectiveMax 2 and {a,b} selected, tapping a gives {b}, and tapping c is
            // rejected because 2 ≥ 2. Deselecting is always allowed, even when the group is full.
            val selected = picker.selectedIds(groupId)
            val next = when {
                menuItemId in selected -> selected - menuItemId
                selected.size >= group.effectiveMax -> return@update current
                else -> selected + menuItemId
            }
            // Only this group's entry in the selections map is replaced, and other groups keep
            // their picks.
            current.copy(dealPicker = picker.copy(selections = picker.selections + (groupId to next)))
        }
    }

    /** 确认弹层里的选择：展开成行进购物车。 */
    fun confirmDealSelection() {
        val current = _state.value
        if (current.creating) return
        val picker = current.dealPicker ?: return
        if (!picker.canConfirm) return
        // Chosen options follow group order, then option order within each group.
        val chosen = picker.groups.flatMap { group ->
            group.options.filter { picker.isSelected(group.id, it.menuItemId) }
        }
        addCustomDeal(picker.deal, chosen)
        // The picker closes only after the lines are in the cart, so the deal is never lost
        // between the two steps.
        _state.update { it.copy(dealPicker = null) }
    }

    /** 把自定义套餐一份的可选项加进购物车。 */
    private fun addCustomDeal(deal: DealUi, chosen: List<DealGroupOptionUi>) {
        // The counter is incremented before use, so the first custom deal gets 1, and no sequence
        // number repeats within this instance.
        customDealSequence++
        val lines = customDealLines(deal, chosen, customDealSequence)
        _state.update {
            it.copy(
                cart = it.cart + lines,
                // 购物车变了，当前态盒不再描述这笔结果。
                createError = if (it.createOutcomeUnknown) it.createError else null,
            )
        }
    }

    /** 该异步结果是否仍属当前的套餐配置弹层与加载。 */
    private fun isCurrentDealPicker(dealId: String, token: Int): Boolean =
        token == dealPickerToken && _state.value.dealPicker?.deal?.id == dealId
}
