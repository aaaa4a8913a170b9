/*
 * Holds the cashier cart in one state flow and changes it only inside atomic update calls, so each
 * edit reads and replaces one consistent snapshot. Cart lines are identified by a key built from
 * menu item, option ids and remark. Adding, re-remarking or setting a quantity first computes that
 * key, then either merges into the line that already has it or appends a new line, so keys stay
 * unique. Public edits are ignored while a submission is in flight, and deal child lines are never
 * edited directly.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/*
 * Cashier view model: it edits the cart, adding dishes with their flavor,
 * changing quantities, and setting remarks on cart lines.
 */
class CashierViewModel : ViewModel() {
    /**
     * Only this class writes the cart; observers get the read-only view below.
     */
    private val _state = MutableStateFlow(CashierUiState())
    val state: StateFlow<CashierUiState> = _state.asStateFlow()

    /**
     * The key uses an empty remark, so repeated taps on the same item and options add to one line.
     * The cap prefers the item's current stock limit and falls back to the stored line's. A cap of
     * 0 blocks a new line, and a line already at its cap is left unchanged. A new line's price
     * includes the adjustment, so 1200 cents with adjustCents 300 gives 1500.
     */
    private fun addDishWithFlavor(item: MenuItemUi, flavorText: String, optionIds: List<String>, adjustCents: Long) {
        if (!item.available || _state.value.submitting) return
        val flavor = flavorText.trim()
        val key = cartKey(item.id, optionIds, "")
        _state.update { s ->
            val existing = s.cart.firstOrNull { it.lineId == key }
            val cap = item.stockLimit ?: existing?.stockLimit
            if (existing != null) {
                if (cap == null || existing.quantity < cap) {
                    val next = s.cart.map { line -> if (line.lineId == key) line.copy(quantity = line.quantity + 1) else line }
                    // A successful add clears the error and notice, but keeps them when the last
                    // submit outcome is unknown, so that warning stays visible.
                    s.copy(cart = next, submitError = if (s.submitOutcomeUnknown) s.submitError else null, submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null)
                } else s
            } else if (cap == null || cap >= 1) {
                val line = CartLine(
                    lineId = key,
                    menuItemId = item.id,
                    name = item.name,
                    priceCents = item.priceCents + adjustCents,
                    quantity = 1,
                    stockLimit = cap,
                    flavorText = flavor,
                    flavorOptionIds = optionIds,
                    adjustCents = adjustCents,
                )
                s.copy(cart = s.cart + line, submitError = if (s.submitOutcomeUnknown) s.submitError else null, submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null)
            } else {
                s
            }
        }
    }

    fun increment(lineId: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val line = s.cart.firstOrNull { it.lineId == lineId } ?: return@update s
            if (line.isDealChild) return@update s
            // A deal parent's new quantity goes to withDealQuantity with the whole cart, and no
            // stock cap is checked here.
            if (line.isDealParent) return@update s.copy(cart = withDealQuantity(s.cart, lineId, line.quantity + 1), submitNotice = null)
            val cap = line.stockLimit
            // At the cap nothing happens: with a limit of 3 and a quantity of 3, the tap is
            // ignored.
            if (cap != null && line.quantity >= cap) return@update s
            val next = s.cart.map { if (it.lineId == lineId) it.copy(quantity = it.quantity + 1) else it }
            s.copy(cart = next, submitNotice = null)
        }
    }

    fun decrement(lineId: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val line = s.cart.firstOrNull { it.lineId == lineId } ?: return@update s
            if (line.isDealChild) return@update s
            // The deal helper receives quantity minus one, which may be 0.
            if (line.isDealParent) return@update s.copy(cart = withDealQuantity(s.cart, lineId, line.quantity - 1))
            // A line at 1 or below is removed instead of being left at zero.
            val next = if (line.quantity <= 1) {
                s.cart.filter { it.lineId != lineId }
            } else {
                s.cart.map { if (it.lineId == lineId) it.copy(quantity = it.quantity - 1) else it }
            }
            s.copy(cart = next)
        }
    }

    /** Sets the remark on a cart line, merging into an existing line with the same (item,
     * options, remark) composite key instead of leaving two lines with the same key. */
    fun setRemark(lineId: String, text: String) {
        if (_state.value.submitting) return
        _state.update { s ->
            val line = s.cart.firstOrNull { it.lineId == lineId } ?: return@update s
            if (line.isDealChild) return@update s // deal children are not edited directly
            val trimmed = text.trim()
            // A remark that is unchanged after trimming returns the same state, so no re-keying
            // happens.
            if (trimmed == line.remark) return@update s
            if (line.isDealParent) {
                // A deal line keeps its line id; edit it in place.
                return@update s.copy(cart = s.cart.map { if (it.lineId == lineId) it.copy(remark = trimmed) else it })
            }
            // The remark is part of the key, so a new remark moves the line to a new key.
            val newKey = cartKey(line.menuItemId, line.flavorOptionIds, trimmed)
            val others = s.cart.filter { it.lineId != lineId }
            val collide = others.firstOrNull { it.lineId == newKey }
            // On a collision the quantities add. A line of 2 re-remarked to match a line of 3
            // leaves one line of 5, and the moved line disappears. Otherwise the re-keyed line
            // goes to the end of the cart.
            val next = if (collide != null) {
                others.map { if (it.lineId == newKey) it.copy(quantity = it.quantity + line.quantity) else it }
            } else {
                others + line.copy(lineId = newKey, remark = trimmed)
            }
            s.copy(cart = next)
        }
    }

    /** Sets the quantity (and remark) of the item's editable cart line. quantity<=0 removes
     * the line; the composite key merges it into a line with the same key. When the item has
     * no editable line but is already in the cart, nothing changes. */
    fun setDishQuantity(item: MenuItemUi, quantity: Int, remark: String) {
        if (_state.value.submitting) return
        // Setting zero or less still works for unavailable items, so they can be removed.
        if (quantity > 0 && !item.available) {
            return
        }
        val trimmed = remark.trim()
        _state.update { s ->
            val dealLine = s.editableLineOf(item.id)
            // When the item is in the cart but has no editable line, the state is returned
            // unchanged.
            if (dealLine == null && s.cart.any { it.menuItemId == item.id }) return@update s
            val options = dealLine?.flavorOptionIds ?: emptyList()
            val key = cartKey(item.id, options, trimmed)
            val cap = item.stockLimit
            // The quantity is clamped to the stock limit: asking for 5 with a cap of 3 gives 3.
            val qty = if (cap != null) quantity.coerceAtMost(cap) else quantity
            // The old editable line is removed first, so it can be re-added under its new key or
            // dropped.
            val base = if (dealLine != null) s.cart.filter { it.lineId != dealLine.lineId } else s.cart
            val next = when {
                // A quantity of zero or below removes the line.
                qty <= 0 -> base
                // The line keeps its options, price and adjustment. Only its key, quantity and
                // remark change, and a matching key absorbs the quantity.
                dealLine != null -> {
                    val collide = base.firstOrNull { it.lineId == key }
                    if (collide != null) {
                        base.map { if (it.lineId == key) it.copy(quantity = it.quantity + qty) else it }
                    } else {
                        base + dealLine.copy(
                            lineId = key,
                            quantity = qty,
                            remark = trimmed,
                            stockLimit = item.stockLimit ?: dealLine.stockLimit,
                        )
                    }
                }
                else -> {
                    // A fresh line has no flavor options and the item's base price.
                    base + CartLine(
                        lineId = key,
                        menuItemId = item.id,
                        name = item.name,
                        priceCents = item.priceCents,
                        quantity = qty,
                        remark = trimmed,
                        stockLimit = item.stockLimit,
                    )
                }
            }
            s.copy(cart = next, submitError = if (s.submitOutcomeUnknown) s.submitError else null, submitNotice = if (s.submitOutcomeUnknown) s.submitNotice else null)
        }
    }
}
