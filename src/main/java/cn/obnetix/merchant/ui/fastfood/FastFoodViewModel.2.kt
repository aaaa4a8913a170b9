/*
 * Keeps the fast-food screen's state in one MutableStateFlow and changes it only through
 * copy-based updates. Suspend loaders fetch menu items and meal deals from MenuRepository, sort or
 * merge them, and write them back together with loading, requested and error flags. Search and
 * deal selection only change flags in that same state, so each step reads the latest value before
 * it updates.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.ui.cashier.toUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FastFoodViewModel(
        private val menu: MenuRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(FastFoodUiState())

    /**
     * Stops a second reloadMenuItems call from starting another fetch while one is running; the
     * finally block clears it.
     */
    private var menuInFlight = false

    /** Opens the meal-deal browse surface. */
    fun onSelectDeals() {
        val snapshot = _state.value
        // Ignored while creating is set or when there are no deals, so deals mode is never opened
        // on an empty list.
        if (snapshot.creating) return
        if (!snapshot.hasDeals) return
        _state.update { cur ->
            cur.copy(
                    dealsSelected = true,
            )
        }
    }

    // ---- Search --------------------------------------------------------------

    fun onSearch(query: String) {
        _state.update {
            // A blank query keeps dealsSelected as it was: "" leaves deals open, while "bur"
            // closes them.
            it.copy(
                    searchQuery = query,
                    // If the user types, leave deals mode and start searching.
                    dealsSelected = if (query.isBlank()) it.dealsSelected else false,
            )
        }
    }

    /** Reloads the menu items for the selected category. */
    private fun reloadMenuItems() {
        if (menuInFlight) return
        menuInFlight = true
        _state.update { it.copy(menuLoading = true, menuError = null) }
        viewModelScope.launch {
            try {
                // The category is read inside the coroutine, so the fetch uses whatever is
                // selected when it runs.
                val categoryId = _state.value.selectedCategoryId
                loadItemsIntoState(categoryId)
            } finally {
                // Runs even after an exception or cancellation, so loading never stays stuck and
                // menuRequested records that an attempt finished.
                menuInFlight = false
                _state.update { it.copy(menuLoading = false, menuRequested = true) }
            }
        }
    }

    private suspend fun loadItemsIntoState(categoryId: String?) {
        when (val result = menu.items(categoryId = categoryId)) {
            is ApiResult.Ok -> {
                // Ranks items by category position, then sortOrder, then name. Items in an
                // unlisted category get Int.MAX_VALUE and sort last. With categories [A, B], an
                // item in B with sortOrder 1 comes after an item in A with sortOrder 5.
                val categoryOrder = _state.value.categories.mapIndexed { index, category -> category.id to index }.toMap()
                val orderedItems = result.value
                    .sortedWith(
                        compareBy<MenuItemDto>(
                            { categoryOrder[it.categoryId] ?: Int.MAX_VALUE },
                            { it.sortOrder },
                            { it.name },
                        ),
                    )
                    .map { it.toUi() }
                // If the open editor's item is in the new list, the draft is rebuilt from it
                // through copy; otherwise the draft stays as it was.
                _state.update { current ->
                    val editor = current.editor?.let { draft ->
                        orderedItems.firstOrNull { it.id == draft.itemId }?.let(draft::copy) ?: draft
                    }
                    current.copy(items = orderedItems, menuError = null, editor = editor)
                }
            }

            else -> {
                onMenuFailed(ErrorMapper.messageOf(result))
            }
        }
    }

    private fun onMenuFailed(message: String?) {
        // Clears items so an old list is never shown next to the error.
        _state.update { it.copy(items = emptyList(), menuError = message) }
    }

    // ---- Meal deals ----------------------------------------------------------

    private suspend fun loadDealsIntoState() {
        _state.update {
            it.copy(
                    dealsLoading = true,
                    dealsError = null,
            )
        }
        val fixedDeferred = menu.mealDeals()
        val fixedResult = fixedDeferred
        // A failure in one endpoint does not hide the deals loaded from the other.
        val fixed = when (fixedResult) {
            is ApiResult.Ok -> fixedResult.value.filter { it.isActive }.map { it.toUi() }
            else -> null
        }
        val customDeferred = menu.customMealDeals()
        val customResult = customDeferred
        val custom = when (customResult) {
            is ApiResult.Ok -> customResult.value.filter { it.isActive }.map { it.toUi() }
            else -> null
        }
        // Only one message is shown, and a fixed-deal error takes precedence over a custom-deal
        // error.
        val errorMessage = when {
            fixedResult !is ApiResult.Ok -> ErrorMapper.messageOf(fixedResult)
            customResult !is ApiResult.Ok -> ErrorMapper.messageOf(customResult)
            else -> null
        }
        // Fixed deals come first, then custom deals; a failed source adds nothing.
        val combined = (fixed ?: emptyList()) + (custom ?: emptyList())
        // dealsSelected turns false when no deals loaded.
        _state.update {
            it.copy(
                    dealsLoading = false,
                    dealsRequested = true,
                    dealSets = combined,
                    dealsError = if (errorMessage != null) errorMessage else null,
                    dealsSelected = it.dealsSelected && combined.isNotEmpty(),
            )
        }
    }
}
