/*
 * Holds the cashier screen state and loads a meal deal's groups and their options into its deal
 * picker. fetchDealPicker fetches the groups, then each group's items one at a time, and names
 * every option through resolveDealOption. After each suspending call it re-checks
 * isCurrentDealPicker with the deal id, token and epoch, so a load that is no longer current never
 * writes to the picker. Failures reach the picker through setDealPickerError, which runs the same
 * check.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CustomMealDealGroupItemDto
import cn.obnetix.merchant.data.MenuRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CashierViewModel(
    private val menuRepository: MenuRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state.asStateFlow()
    /**
     * Maps a menu item id to its resolved display name, so the menu list and the repository are
     * consulted at most once per id.
     */
    private val itemNameCache = mutableMapOf<String, String>()

    // Loads the groups of a meal deal and their options into the open deal picker.
    private suspend fun fetchDealPicker(deal: DealUi, pickerToken: Int, pickerEpoch: Int) {
        val groupsResult = menuRepository.customDealGroups(deal.id)
        // The picker may have been closed or reopened while the request was suspended, so the
        // result is dropped unless this load is still current.
        if (!isCurrentDealPicker(deal.id, pickerToken, pickerEpoch)) return
        when (groupsResult) {
            is ApiResult.Ok -> {
                val groups = mutableListOf<DealGroupUi>()
                for (group in groupsResult.value) {
                    val itemsResult = menuRepository.customDealGroupItems(group.id)
                    // If one group's items fail, the whole load stops with an error and none of
                    // the groups loaded so far are shown.
                    if (!isCurrentDealPicker(deal.id, pickerToken, pickerEpoch)) return
                    when (itemsResult) {
                        is ApiResult.Ok -> {
                            val options = itemsResult.value.map { item -> resolveDealOption(item) }
                                .distinctBy { option -> option.menuItemId }
                            groups.add(group.toUi(options))
                        }
                        else -> {
                            setDealPickerError(deal.id, pickerToken, pickerEpoch, ErrorMapper.messageOf(itemsResult))
                            return
                        }
                    }
                }
                if (!isCurrentDealPicker(deal.id, pickerToken, pickerEpoch)) return
                _state.update { current ->
                    val picker = current.dealPicker
                    // The state may have moved to another deal since the check above, in which
                    // case it is returned unchanged.
                    if (picker == null || picker.deal.id != deal.id) {
                        current
                    } else {
                        // Keep only selections that still match a loaded option.
                        val selections = picker.selections.mapValues { (groupId, chosen) ->
                            val availableIds = groups.find { it.id == groupId }?.options?.map { it.menuItemId }.orEmpty()
                            // Selections {g1: {a, b}} with g1 now offering only [a] become {g1:
                            // {a}}; if g1 is gone, no ids are available and filterValues removes
                            // the entry.
                            chosen.filter { it in availableIds }.toSet()
                        }.filterValues { it.isNotEmpty() }
                        current.copy(
                            dealPicker = picker.copy(groups = groups, selections = selections, loading = false, error = null),
                        )
                    }
                }
            }
            else -> {
                setDealPickerError(deal.id, pickerToken, pickerEpoch, ErrorMapper.messageOf(groupsResult))
            }
        }
    }

    private fun setDealPickerError(dealId: String, pickerToken: Int, pickerEpoch: Int, message: String) {
        if (!isCurrentDealPicker(dealId, pickerToken, pickerEpoch)) return
        _state.update { current ->
            val picker = current.dealPicker
            if (picker == null || picker.deal.id != dealId) current
            else current.copy(dealPicker = picker.copy(loading = false, error = message))
        }
    }

    /**
     * Takes the first name that is not blank from the item, the cache, the loaded menu items and
     * then the repository, and otherwise uses a fixed fallback label. Only names from the menu
     * list or the repository are cached, so a failed lookup is tried again next time.
     */
    private suspend fun resolveDealOption(item: CustomMealDealGroupItemDto): DealGroupOptionUi {
        val label = item.itemName.takeIf { it.isNotBlank() }
            ?: itemNameCache[item.menuItemId]
            ?: _state.value.menuItems.find { it.id == item.menuItemId }?.name?.takeIf { it.isNotBlank() }
                ?.also { itemNameCache[item.menuItemId] = it }
            ?: when (val result = menuRepository.itemName(item.menuItemId)) {
                is ApiResult.Ok -> result.value?.takeIf { it.isNotBlank() }
                else -> null
            }?.also { itemNameCache[item.menuItemId] = it }
            ?: "未知菜品"
        return DealGroupOptionUi(menuItemId = item.menuItemId, name = label)
    }
}
