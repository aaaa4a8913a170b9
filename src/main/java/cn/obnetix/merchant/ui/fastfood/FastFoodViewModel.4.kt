/*
 * Builds the option lists for a custom meal deal picker and merges them into the screen's state
 * flow. fetchDealPicker loads the deal's groups, then each group's items one request at a time,
 * and turns each item into an option through resolveDealOption. After every suspending call it
 * rechecks the deal id and token, and stops without writing if that check fails. Failures go to
 * setDealPickerError, which clears the loading flag and stores the mapped message. Resolved item
 * names are kept in itemNameCache across calls.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CustomMealDealGroupItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.ui.cashier.DealGroupOptionUi
import cn.obnetix.merchant.ui.cashier.DealGroupUi
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.toUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class FastFoodViewModel(
    private val menu: MenuRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FastFoodUiState())
    val state: StateFlow<FastFoodUiState> = _state

    /**
     * Keyed by menu item id. Only non-blank names found in state items or returned by the
     * repository are stored here, never the fallback text, so a name that failed to resolve is
     * requested again next time.
     */
    private val itemNameCache: MutableMap<String, String> = mutableMapOf()

    // ---- deal picker ----

    private suspend fun fetchDealPicker(deal: DealUi, token: Int) {
        val groupsResult = menu.customDealGroups(deal.id)
        if (!isCurrentDealPicker(deal.id, token)) return

        if (groupsResult !is ApiResult.Ok) {
            setDealPickerError(deal.id, token, ErrorMapper.messageOf(groupsResult))
            return
        }

        val groups = mutableListOf<DealGroupUi>()
        for (group in groupsResult.value) {
            val itemsResult = menu.customDealGroupItems(group.id)
            // This check runs after each group's request too, so a superseded fetch stops partway
            // through without touching state.
            if (!isCurrentDealPicker(deal.id, token)) return

            if (itemsResult !is ApiResult.Ok) {
                setDealPickerError(deal.id, token, ErrorMapper.messageOf(itemsResult))
                return
            }

            val options = mutableListOf<DealGroupOptionUi>()
            for (item in itemsResult.value) {
                options.add(resolveDealOption(item))
            }
            // The first option for each menuItemId is kept, so items A, B, A become options A and
            // B.
            val distinct = options.distinctBy { it.menuItemId }
            groups.add(group.toUi(distinct))
        }

        if (!isCurrentDealPicker(deal.id, token)) return

        // The update changes nothing if the picker was closed or now shows a different deal.
        _state.update { s ->
            val picker = s.dealPicker ?: return@update s
            if (picker.deal.id != deal.id) return@update s

            // Keep only selections that still match an option of the loaded groups.
            val selections = picker.selections.mapValues { (groupId, ids) ->
                val valid = groups.firstOrNull { it.id == groupId }?.options?.map { it.menuItemId } ?: emptyList()
                // With selections {g1: {A, C}} and loaded g1 options A and B, this gives {g1:
                // {A}}. A group missing from the loaded list ends up with an empty set, which
                // filterValues then drops.
                ids.filter { it in valid }.toSet()
            }.filterValues { it.isNotEmpty() }

            s.copy(
                dealPicker = picker.copy(
                    groups = groups,
                    selections = selections,
                    isLoading = false,
                    error = null,
                ),
            )
        }
    }

    private fun setDealPickerError(dealId: String, token: Int, message: String) {
        if (!isCurrentDealPicker(dealId, token)) return
        _state.update { s ->
            val picker = s.dealPicker ?: return@update s
            if (picker.deal.id != dealId) return@update s
            s.copy(dealPicker = picker.copy(isLoading = false, error = message))
        }
    }

    private suspend fun resolveDealOption(dto: CustomMealDealGroupItemDto): DealGroupOptionUi {
        // Lookup order is the DTO's non-blank name, the cache, items already in state, and finally
        // a repository call.
        val direct = dto.itemName?.takeIf { it.isNotBlank() } ?: itemNameCache[dto.menuItemId]
        if (direct != null) {
            return DealGroupOptionUi(dto.menuItemId, direct)
        }

        val alreadyLoaded = _state.value.items.firstOrNull { it.id == dto.menuItemId }?.name
        if (!alreadyLoaded.isNullOrBlank()) {
            itemNameCache[dto.menuItemId] = alreadyLoaded
            return DealGroupOptionUi(dto.menuItemId, alreadyLoaded)
        }

        // A failed or blank repository result falls back to a fixed name.
        val resolved = (menu.itemName(dto.menuItemId) as? ApiResult.Ok)?.value?.takeIf { it.isNotBlank() }
        if (resolved != null) {
            itemNameCache[dto.menuItemId] = resolved
        }
        return DealGroupOptionUi(dto.menuItemId, resolved ?: "\u672a\u77e5\u83dc\u54c1")
    }

}
