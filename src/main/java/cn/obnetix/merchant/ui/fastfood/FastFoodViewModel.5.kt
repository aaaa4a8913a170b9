/*
 * Holds the fast-food screen state in one StateFlow and changes it only through copy-based
 * updates. A dish editor opens on a menu item, seeds quantity and remark from that item's plain
 * cart line, and on confirm either replaces that line or appends a new one. Tapping a dish opens a
 * flavor picker, using cached flavor groups when they exist and fetching them otherwise. The
 * sold-out toggle works from the open editor and calls the repository in viewModelScope, guarded
 * by a soldOutInFlight flag. Most actions return early while an order is being created.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.ui.cashier.CartLine
import cn.obnetix.merchant.ui.cashier.FlavorGroupUi
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.cashier.applyFlavorOption
import cn.obnetix.merchant.ui.cashier.cartKey
import cn.obnetix.merchant.ui.cashier.maxDishEditorQuantity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@HiltViewModel
class FastFoodViewModel @Inject constructor(
    private val menu: MenuRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(FastFoodUiState())
    val state: StateFlow<FastFoodUiState> = _state.asStateFlow()

    /**
     * Flavor groups keyed by menu item id, kept in memory for the life of the ViewModel; tapDish
     * reads this to skip a fetch.
     */
    private val flavorCache = mutableMapOf<String, List<FlavorGroupUi>>()

    fun openDishEditor(item: MenuItemUi) {
        val current = _state.value
        // Opening is blocked during order creation or a pending sold-out call, so the editor is
        // not swapped out mid-request.
        if (current.creating || current.soldOutInFlight) return
        val existing = dishLineOf(current, item.id)
        // An existing line of 5 with a maximum of 3 opens at 3; with no line the editor opens at
        // 1.
        val qty = (if (existing != null) existing.quantity else 1)
            .coerceIn(1, maxDishEditorQuantity(item))
        // Capped at 200 characters to match the limit setEditorRemark enforces.
        val remark = (existing?.remark ?: "").take(200)
        _state.update {
            it.copy(
                editor = FastFoodDishEditorUi(item = item, quantity = qty, remark = remark),
                formError = null,
            )
        }
    }

    fun setEditorQuantity(quantity: Int) {
        _state.update { state ->
            val editor = state.editor ?: return@update state
            // Clamped against the latest menu entry, so a stock change since opening narrows the
            // allowed range.
            val item = itemForEditor(state, editor)
            state.copy(
                editor = editor.copy(quantity = quantity.coerceIn(1, maxDishEditorQuantity(item))),
            )
        }
    }

    fun setEditorRemark(remark: String) {
        // Over-long input is ignored rather than truncated, so the field keeps its last accepted
        // value.
        if (remark.length > 200) return
        _state.update { state ->
            val editor = state.editor ?: return@update state
            state.copy(editor = editor.copy(remark = remark))
        }
    }

    fun confirmDishEditor() {
        val current = _state.value
        if (current.creating) return
        val editor = current.editor ?: return
        val item = itemForEditor(current, editor)
        // If the item became unavailable after the editor opened, confirming does nothing and the
        // editor stays open.
        if (!item.available) return
        val quantity = editor.quantity.coerceIn(1, maxDishEditorQuantity(item))
        val remark = editor.remark.trim().take(200)
        _state.update { state ->
            val existing = dishLineOf(state, item.id)
            // The editor sets the quantity rather than adding to it: a line of 2 confirmed with 4
            // becomes 4.
            val nextCart = if (existing != null) {
                state.cart.map { line ->
                    if (line.lineId == existing.lineId) {
                        line.copy(
                            quantity = quantity,
                            remark = remark,
                            stockLimit = item.stockLimit ?: line.stockLimit,
                        )
                    } else {
                        line
                    }
                }
            } else {
                state.cart + CartLine(
                    lineId = cartKey(item.id, emptyList(), ""),
                    menuItemId = item.id,
                    name = item.name,
                    priceCents = item.priceCents,
                    quantity = quantity,
                    stockLimit = item.stockLimit,
                    remark = remark,
                )
            }
            state.copy(
                editor = null,
                cart = nextCart,
                formError = null,
                createError = if (state.createOutcomeUnknown) state.createError else null,
            )
        }
    }

    fun dismissDishEditor() {
        _state.update { it.copy(editor = null, formError = null) }
    }

    // Prefers the current menu entry; falls back to the snapshot the editor was opened with.
    private fun itemForEditor(state: FastFoodUiState, editor: FastFoodDishEditorUi): MenuItemUi =
        state.items.firstOrNull { it.id == editor.itemId } ?: editor.item

    private fun dishLineOf(state: FastFoodUiState, menuItemId: String): CartLine? =
        state.cart.firstOrNull { it.menuItemId == menuItemId && !it.isDealChild && !it.isDealParent }

    fun toggleSoldOut() {
        val current = _state.value
        if (current.soldOutInFlight) return
        val editor = current.editor ?: return
        val target = itemForEditor(current, editor)
        // The new sold-out value is the inverse of availability: an available item gets marked
        // sold out, and vice versa.
        val newSoldOut = target.available
        // The flag is set before launching, so a second call returns early until the request
        // finishes.
        _state.update { it.copy(soldOutInFlight = true, formError = null) }
        viewModelScope.launch {
            val result = menu.setItemSoldOut(target.id, newSoldOut)
            if (result is ApiResult.Ok) {
                _state.update { it.copy(soldOutInFlight = false, formError = null) }
                // Reloads the menu so the item's availability reflects the server after the
                // change.
                reloadMenuItems()
            } else {
                _state.update {
                    // On failure the editor stays open and shows the mapped error message.
                    it.copy(soldOutInFlight = false, formError = ErrorMapper.pageMessage(result))
                }
            }
        }
    }

    fun tapDish(item: MenuItemUi) {
        // Ignored for unavailable dishes, during order creation, while a picker is open, or while
        // this same item's flavors are loading.
        if (!item.available || _state.value.creating) return
        if (_state.value.flavorPicker != null) return
        if (_state.value.flavorLoadingId == item.id) return
        val cached = flavorCache[item.id]
        if (cached != null) {
            openFlavorsOrAdd(item, cached)
        } else {
            fetchFlavors(item)
        }
    }

    fun retryFlavors() {
        val picker = _state.value.flavorPicker ?: return
        if (picker.loading) return
        fetchFlavors(picker.item)
    }

    fun dismissFlavorPicker() {
        _state.update { it.copy(flavorPicker = null) }
    }

    fun selectFlavorOption(groupId: String, optionId: String) {
        _state.update { state ->
            state.copy(flavorPicker = state.flavorPicker?.applyFlavorOption(groupId, optionId))
        }
    }

    fun confirmFlavors() {
        val picker = _state.value.flavorPicker ?: return
        // The picker is cleared before the dish is added, using the picker's selections captured
        // above.
        if (!picker.canConfirm) return
        _state.update { it.copy(flavorPicker = null) }
        addDishWithFlavor(
            item = picker.item,
            flavorText = picker.flavorText,
            optionIds = picker.flavorOptionIds,
            adjustCents = picker.adjustCents,
        )
    }

}
