/*
 * Handles the cashier screen's dish and deal taps. A dish tap adds the dish directly, opens a
 * flavor picker from cached groups, or first fetches the item's flavor groups. All screen state
 * sits in one MutableStateFlow that is changed only through update. A session epoch drops fetch
 * answers from an older session, and per-item InFlight keys stop duplicate flavor requests. The
 * picker flow runs tapDish, then selectFlavorOption, then confirmFlavors, which closes the picker
 * before the dish is added.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.TableRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CashierViewModel(
    private val repository: TableRepository,
    private val menuRepository: MenuRepository,
) : ViewModel() {

    /**
     * Captured when a fetch starts and compared when it ends: a fetch begun in epoch 3 whose
     * answer arrives after the epoch became 4 is ignored.
     */
    private var sessionEpoch = 0
    private val _state = MutableStateFlow(CashierUiState())
    private val inFlight = InFlight()

    /** Flavor groups per menu item id, as last loaded from the backend (only groups with options). */
    private val flavorCache = mutableMapOf<String, List<FlavorGroupUi>>()

    fun tapDish(item: MenuItemUi) {
        if (_state.value.submitting) return
        if (!item.available) return
        if (_state.value.flavorPicker != null) return
        // A second tap on the same item during its fetch is ignored here. A tap on another item
        // still goes on, and InFlight then decides per item key.
        if (_state.value.flavorLoadingId == item.id) return
        val cached = flavorCache[item.id]
        if (cached != null) {
            openFlavorsOrAdd(item, cached)
            return
        }
        fetchFlavors(item)
    }

    /**
     * Acts only while a picker is open and not loading, such as the error picker shown after a
     * failed fetch.
     */
    fun retryFlavors() {
        val picker = _state.value.flavorPicker ?: return
        if (picker.loading) return
        fetchFlavors(picker.item)
    }

    fun dismissFlavorPicker() {
        _state.update { it.copy(flavorPicker = null) }
    }

    fun selectFlavorOption(groupId: String, optionId: String) {
        _state.update { current ->
            val picker = current.flavorPicker
            if (picker != null) {
                current.copy(flavorPicker = applyFlavorOption(picker, groupId, optionId))
            } else {
                current
            }
        }
    }

    /**
     * The picker's values are read first because the picker is cleared before the dish is added.
     */
    fun confirmFlavors() {
        val picker = _state.value.flavorPicker ?: return
        if (!picker.canConfirm) return
        val item = picker.item
        val flavorText = picker.flavorText
        val optionIds = picker.flavorOptionIds
        val adjustCents = picker.adjustCents
        _state.update { it.copy(flavorPicker = null) }
        addDishWithFlavor(item, flavorText, optionIds, adjustCents)
    }

    private fun fetchFlavors(item: MenuItemUi) {
        val key = flavorKey(item.id)
        // begin returns false while this item's key is already running, so the duplicate request
        // is skipped.
        if (!inFlight.begin(key)) return
        val epoch = sessionEpoch
        _state.update { it.copy(flavorLoadingId = item.id) }
        viewModelScope.launch {
            try {
                val result = menuRepository.flavors(item.id)
                if (result is ApiResult.Ok) {
                    // A newer session has started; drop the stale answer.
                    if (epoch != sessionEpoch) return@launch
                    val groups = result.value
                        .map { it.toUi() }
                        .filter { it.options.isNotEmpty() }
                    // An empty list is cached too, so later taps on an item without flavors add it
                    // through openFlavorsOrAdd without another request.
                    flavorCache[item.id] = groups
                    if (groups.isEmpty()) {
                        _state.update { it.copy(flavorPicker = null, flavorLoadingId = null) }
                        addDishWithFlavor(item, "")
                    } else {
                        // Example: an earlier selection of group "size" with {L, XL}, where the
                        // new groups offer only L, keeps {L}. A group whose chosen options are all
                        // gone is dropped from the selections.
                        _state.update { current ->
                            val old = current.flavorPicker?.takeIf { it.item.id == item.id }
                            // Keep earlier selections of the same item only where the option still exists.
                            val kept = old?.selections.orEmpty()
                                .mapValues { (groupId, ids) ->
                                    ids.filter { optionId ->
                                        groups.firstOrNull { it.id == groupId }
                                            ?.options
                                            ?.any { it.id == optionId } == true
                                    }.toSet()
                                }
                                .filterValues { it.isNotEmpty() }
                            current.copy(
                                flavorPicker = FlavorPickerUi(item, groups, kept, loading = false, error = null),
                                flavorLoadingId = null,
                            )
                        }
                    }
                } else {
                    // On failure, the picker opens in an error state from which retryFlavors can
                    // fetch again. Nothing is cached, so a later tap also fetches again.
                    _state.update { current ->
                        current.copy(
                            flavorPicker = FlavorPickerUi(
                                item = item,
                                loading = false,
                                error = ErrorMapper.messageOf(result),
                            ),
                            flavorLoadingId = null,
                        )
                    }
                }
            } finally {
                // Runs on success, failure, the stale-epoch return and cancellation, so the key
                // cannot stay stuck.
                endInFlightIfCurrent(epoch, key)
            }
        }
    }

    /**
     * Cached groups always open with no selections; only a fetch keeps earlier choices.
     */
    private fun openFlavorsOrAdd(item: MenuItemUi, groups: List<FlavorGroupUi>) {
        if (groups.isEmpty()) {
            addDishWithFlavor(item, "")
            return
        }
        _state.update { current ->
            current.copy(flavorPicker = FlavorPickerUi(item, groups, emptyMap()))
        }
    }

    fun addDish(item: MenuItemUi) {
        addDishWithFlavor(item, "")
    }

    /**
     * Custom deals need a picker, while fixed deals go straight into the cart.
     */
    fun tapDeal(deal: DealUi) {
        if (_state.value.submitting) return
        if (deal.isCustom) {
            openDealPicker(deal)
        } else {
            addFixedDeal(deal)
        }
    }

    private fun addFixedDeal(deal: DealUi) {
        // update may run this lambda more than once under contention, so it only computes a new
        // state.
        _state.update { current ->
            current.copy(
                cart = addFixedDealToCart(current.cart, deal),
                // An unknown submit outcome stays visible; other errors clear on cart change.
                submitError = if (current.submitOutcomeUnknown) current.submitError else null,
                submitNotice = if (current.submitOutcomeUnknown) current.submitNotice else null,
            )
        }
    }
}
