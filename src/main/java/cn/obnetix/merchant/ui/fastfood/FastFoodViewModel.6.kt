/*
 * Keeps the fast-food cashier screen in one StateFlow and builds its cart from menu items. A dish
 * is added to the cart directly, or its flavor groups are loaded from the repository and a picker
 * is opened; if every group has no options, the dish is added plain. While an order is being
 * created, cart edits are ignored. Each line's quantity is held within its stock limit.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.ui.cashier.CartLine
import cn.obnetix.merchant.ui.cashier.FlavorGroupUi
import cn.obnetix.merchant.ui.cashier.FlavorPickerUi
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.cashier.cartKey
import cn.obnetix.merchant.ui.cashier.toUi
import cn.obnetix.merchant.ui.cashier.withDealQuantity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FastFoodViewModel(
    private val menu: MenuRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(FastFoodUiState())
    val state: StateFlow<FastFoodUiState> = _state
    /**
     * Holds the filtered flavor groups for each item id. It is written after every successful
     * load.
     */
    private val flavorCache = mutableMapOf<String, List<FlavorGroupUi>>()
    /**
     * Holds the ids of items whose flavor load is still running. If add returns false, a repeat
     * tap on the same item is dropped until the finally block removes the id.
     */
    private val flavorRequests = mutableSetOf<String>()

    private fun fetchFlavors(item: MenuItemUi) {
        if (!flavorRequests.add(item.id)) return
        _state.update {
            it.copy(flavorLoadingItemId = item.id)
        }
        viewModelScope.launch {
            try {
                when (val outcome = menu.flavors(item.id)) {
                    is ApiResult.Ok -> {
                        // Groups with no options are dropped. An item whose groups are all empty
                        // then counts as having no flavors and goes straight into the cart.
                        val groups = outcome.value.map { it.toUi() }.filter { it.options.isNotEmpty() }
                        flavorCache[item.id] = groups
                        if (groups.isEmpty()) {
                            _state.update { it.copy(flavorPicker = null, flavorLoadingItemId = null) }
                            // This makes the same call addDish makes, with no text, no options and
                            // no price adjustment.
                            addDishWithFlavor(item = item, flavorText = "", optionIds = emptyList(), adjustCents = 0L)
                        } else {
                            _state.update { current ->
                                // Keep only earlier selections for this item that the loaded groups still offer.
                                val previous = current.flavorPicker
                                    ?.takeIf { it.item.id == item.id }
                                    ?.selections
                                    .orEmpty()
                                    .mapValues { (groupId, ids) ->
                                        ids.filter { id ->
                                            groups.firstOrNull { it.id == groupId }?.options?.any { option ->
                                                option.id == id
                                            } == true
                                        }.toSet()
                                    }
                                    .filterValues { it.isNotEmpty() }
                                // The picker opens with loading false and no error. The loading
                                // marker is cleared in the same update, so collectors never see
                                // both at once.
                                current.copy(
                                    flavorPicker = FlavorPickerUi(item, groups, previous, false, null),
                                    flavorLoadingItemId = null,
                                )
                            }
                        }
                    }

                    else -> _state.update {
                        // Any result other than Ok opens the picker with the mapped error message.
                        // The dish is not added in this case.
                        it.copy(
                            flavorPicker = FlavorPickerUi(
                                item = item,
                                loading = false,
                                error = ErrorMapper.messageOf(outcome),
                            ),
                            flavorLoadingItemId = null,
                        )
                    }
                }
            } finally {
                // This runs even if the coroutine is cancelled, so the item can be requested again
                // later.
                flavorRequests.remove(item.id)
            }
        }
    }

    /**
     * Uses groups the caller already has. For example, an empty list adds the dish plain, while
     * two groups open the picker with no selections.
     */
    private fun openFlavorsOrAdd(item: MenuItemUi, groups: List<FlavorGroupUi>) {
        if (groups.isEmpty()) {
            addDishWithFlavor(item = item, flavorText = "", optionIds = emptyList(), adjustCents = 0L)
            return
        }
        _state.update { it.copy(flavorPicker = FlavorPickerUi(item, groups, emptyMap())) }
    }

    fun addDish(item: MenuItemUi) {
        addDishWithFlavor(item = item, flavorText = "", optionIds = emptyList(), adjustCents = 0L)
    }

    private fun addDishWithFlavor(
        item: MenuItemUi,
        flavorText: String,
        optionIds: List<String>,
        adjustCents: Long,
    ) {
        // Unavailable items are ignored. So are adds made while an order is being created, checked
        // against the current state value.
        if (!item.available || _state.value.creating) return
        val flavor = flavorText.trim()
        // The key is built from the item id and the chosen option ids only. Two adds with the same
        // options but different flavorText therefore merge, and the line keeps the first text.
        val lineId = cartKey(item.id, optionIds, "")
        _state.update { current ->
            val existing = current.cart.firstOrNull { it.lineId == lineId }
            // The item's current stock limit wins, and the existing line's limit is the fallback.
            // For example, with a limit of 3, a line at 2 goes to 3, and a line at 3 stays
            // unchanged.
            val cap = item.stockLimit ?: existing?.stockLimit
            when {
                existing != null -> {
                    if (cap == null || existing.quantity < cap) {
                        current.copy(
                            cart = current.cart.map {
                                if (it.lineId == lineId) it.copy(quantity = it.quantity + 1) else it
                            },
                            // A create error is kept only while the outcome of the last create is unknown.
                            createError = if (current.createOutcomeUnknown) current.createError else null,
                        )
                    } else {
                        current
                    }
                }

                // A new line is not created when the cap is zero or below. A null cap means no
                // limit.
                cap != null && cap < 1 -> current

                else -> current.copy(
                    cart = current.cart + CartLine(
                        lineId = lineId,
                        menuItemId = item.id,
                        name = item.name,
                        unitPriceCents = item.priceCents + adjustCents,
                        quantity = 1,
                        stockLimit = cap,
                        flavorText = flavor,
                        flavorOptionIds = optionIds,
                        flavorAdjustCents = adjustCents,
                    ),
                    createError = if (current.createOutcomeUnknown) current.createError else null,
                )
            }
        }
    }

    /**
     * Deal child lines cannot be bumped on their own. Unlike an add, this leaves createError as it
     * is.
     */
    fun increment(lineId: String) {
        if (_state.value.creating) return
        _state.update { current ->
            val line = current.cart.firstOrNull { it.lineId == lineId } ?: return@update current
            when {
                line.isDealChild -> current
                // The whole cart and the new quantity go to withDealQuantity, and its returned
                // cart replaces the current one. No stock cap is checked on this path here.
                line.isDealParent -> current.copy(cart = withDealQuantity(current.cart, lineId, line.quantity + 1))
                else -> {
                    // Only the limit stored on the line is used, not the menu item's current
                    // limit.
                    val cap = line.stockLimit
                    if (cap == null || line.quantity < cap) {
                        current.copy(
                            cart = current.cart.map {
                                if (it.lineId == lineId) it.copy(quantity = it.quantity + 1) else it
                            },
                        )
                    } else {
                        current
                    }
                }
            }
        }
    }

}
