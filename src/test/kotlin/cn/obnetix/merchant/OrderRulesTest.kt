/*
 * Exercises the order screen's pure helpers. These are the flavour picker's single, multi and
 * fixed-count groups and the deal picker's per-group min and max. They also include cart keys, how
 * fixed and custom deals expand into cart lines and the yuan prices sent with an order. The stock
 * ceiling of the dish editor and the decisions behind the checkout prompt are covered too. Prices
 * are kept in cents in the UI models, so each expected total can be worked by hand from the values
 * built here.
 */
package cn.obnetix.merchant

import cn.obnetix.merchant.ui.cashier.CartLine
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.cashier.DealGroupOptionUi
import cn.obnetix.merchant.ui.cashier.DealGroupUi
import cn.obnetix.merchant.ui.cashier.DealItemUi
import cn.obnetix.merchant.ui.cashier.DealPickerUi
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.FlavorGroupUi
import cn.obnetix.merchant.ui.cashier.FlavorOptionUi
import cn.obnetix.merchant.ui.cashier.FlavorPickerUi
import cn.obnetix.merchant.ui.cashier.MenuItemUi
import cn.obnetix.merchant.ui.cashier.addFixedDealToCart
import cn.obnetix.merchant.ui.cashier.applyFlavorOption
import cn.obnetix.merchant.ui.cashier.cartKey
import cn.obnetix.merchant.ui.cashier.customDealLines
import cn.obnetix.merchant.ui.cashier.dealOrderInputs
import cn.obnetix.merchant.ui.cashier.maxDishEditorQuantity
import cn.obnetix.merchant.ui.cashier.pickedCountsOf
import cn.obnetix.merchant.ui.cashier.toUi
import cn.obnetix.merchant.ui.order.CheckoutConfirm
import cn.obnetix.merchant.ui.order.CheckoutTap
import cn.obnetix.merchant.ui.order.SubmitThenCheckoutResult
import cn.obnetix.merchant.data.MenuItemDto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the order screen rests on (flavour and deal limits, cart keys, stock caps, 结账 gate). */
class OrderRulesTest {
    /**
     * The base dish costs 800 cents. g2 and g3 allow several picks, and g3 also needs exactly two
     * options.
     */
    private val dish = MenuItemUi("m", "c", "烤馒头片", 800, "份", "")
    private fun option(id: String, adjust: Long = 0) = FlavorOptionUi(id, id, adjust)
    private val single = FlavorGroupUi("g1", "辣度", options = listOf(option("a"), option("b")))
    private val multi = FlavorGroupUi("g2", "加料", selectType = "multi", options = listOf(option("x", 200), option("y", 300)))
    private val fixed = FlavorGroupUi("g3", "酱料", selectType = "multi", fixedCount = 2, options = listOf(option("p"), option("q"), option("r", 100)))

    @Test
    fun flavourGroupRules() {
        var picker = FlavorPickerUi(dish, listOf(single, multi, fixed))
        assertFalse(picker.canConfirm) // the fixed group needs exactly two
        picker = applyFlavorOption(picker, "g1", "a")
        picker = applyFlavorOption(picker, "g1", "b")
        assertEquals(setOf("b"), picker.selectedIds("g1")) // single replaces
        picker = applyFlavorOption(picker, "g2", "x")
        picker = applyFlavorOption(picker, "g2", "y")
        assertEquals(setOf("x", "y"), picker.selectedIds("g2")) // multi adds
        picker = applyFlavorOption(picker, "g3", "p")
        picker = applyFlavorOption(picker, "g3", "r")
        assertEquals(picker, applyFlavorOption(picker, "g3", "q")) // full: a third is refused
        assertTrue(picker.canConfirm)
        // The unit price is the base plus each chosen option's adjustment: 800 + x 200 + y 300 + r
        // 100 = 1400, while b and p add 0.
        assertEquals(800L + 200 + 300 + 100, picker.unitPriceCents)
        // flavorText joins groups with 、 and the options within a group with /.
        assertEquals("b、x/y、p/r", picker.flavorText)
        picker = applyFlavorOption(picker, "g3", "p") // a tap on a chosen option takes it back
        assertFalse(picker.canConfirm)
        assertEquals(picker, applyFlavorOption(picker, "g9", "p")) // unknown group: unchanged
        // While the picker carries an error, a tap that would otherwise swap g1 from b to a leaves
        // it unchanged.
        assertEquals(picker.copy(error = "x"), applyFlavorOption(picker.copy(error = "x"), "g1", "a"))
    }

    @Test
    fun dealGroupMinMax() {
        // Group k needs 2 to 3 of four options, and group s declares a min of 1 with a max of 0.
        val groups = listOf(
            DealGroupUi("k", "烤串", 2, 3, listOf("1", "2", "3", "4").map { DealGroupOptionUi(it, it) }),
            DealGroupUi("s", "主食", 1, 0, listOf("7", "8").map { DealGroupOptionUi(it, it) }),
        )
        assertEquals(1, groups[1].effectiveMax) // a max under the min is raised to it
        val picker = DealPickerUi(DealUi("cd", "拼盘", 5800, true), groups)
        assertFalse(picker.canConfirm)
        val one = picker.copy(selections = mapOf("k" to setOf("1"), "s" to setOf("7")))
        // One pick in k is under its min of 2, so k is unsatisfied even though s is met.
        assertFalse(one.isGroupSatisfied(groups[0]))
        val ok = one.copy(selections = mapOf("k" to setOf("1", "2", "3"), "s" to setOf("7")))
        assertTrue(ok.canConfirm)
        // totalSelected sums across groups: 3 in k plus 1 in s. A fourth pick in k goes over its
        // max of 3 and blocks confirmation.
        assertEquals(4, ok.totalSelected)
        assertFalse(ok.copy(selections = mapOf("k" to setOf("1", "2", "3", "4"), "s" to setOf("7"))).canConfirm)
        assertFalse(ok.copy(loading = true).canConfirm)
    }

    @Test
    fun cartKeysDealLinesAndStockCaps() {
        // Flavour ids are ordered before keying, so the same options in any order share one cart
        // line, while a remark makes a separate line.
        assertEquals(cartKey("m", listOf("b", "a"), ""), cartKey("m", listOf("a", "b"), ""))
        assertTrue(cartKey("m", emptyList(), "少辣") != cartKey("m", emptyList(), ""))
        val deal = DealUi("d", "双人套餐", 8800, false, listOf(DealItemUi("m1", "羊肉串", 10), DealItemUi("m9", "啤酒", 2)))
        val twice = addFixedDealToCart(addFixedDealToCart(emptyList(), deal), deal)
        assertEquals(listOf(2, 20, 4), twice.map { it.quantity }) // the children scale with the deal
        val custom = customDealLines(DealUi("cd", "拼盘", 5800, true), listOf(DealGroupOptionUi("m1", "羊肉串")), 1)
        val cart = twice + custom + CartLine("m1\u0000\u0000", "m1", "羊肉串", 600, 3)
        // The plain line is keyed by its dish id followed by two NUL characters. pickedCountsOf
        // counts the fixed deal (2) and the custom deal (1) under the empty key, and the plain
        // line under m1.
        assertEquals(mapOf("" to 2 + 1, "m1" to 3), pickedCountsOf(cart)) // deal children are not counted
        val inputs = dealOrderInputs(cart)
        // Cents become yuan: 8800 → 88.0 and 5800 → 58.0 for the deal lines, and 600 → 6.0 for the
        // plain dish. Each deal child is sent at 0.0 and flagged dealChild.
        assertEquals(listOf(88.0, 0.0, 0.0, 58.0, 0.0, 6.0), inputs.map { it.unitPrice }) // yuan
        assertEquals(listOf(false, true, true, false, true, false), inputs.map { it.dealChild })
        val state = CashierUiState(cart = cart)
        // cartCount adds only the top-level quantities, 2 + 1 + 3. editableLineOf picks the plain
        // m1 line rather than the deal child with the same dish id.
        assertEquals(2 + 1 + 3, state.cartCount)
        assertEquals("m1\u0000\u0000", state.editableLineOf("m1")?.lineId)
        // stock: a tracked stock of 0 is sold out, and the editor's ceiling follows the stock
        val limited = MenuItemDto("m12", name = "烤羊排", price = 68.0, stockControlEnabled = true, stock = 2).toUi()
        // A tracked stock of 2 becomes the stock limit and caps the editor; with no limit, the
        // editor stops at 99.
        assertEquals(2, limited.stockLimit)
        assertEquals(2, maxDishEditorQuantity(limited))
        assertEquals("售罄", MenuItemDto("m12", stockControlEnabled = true, stock = 0).toUi().unavailableLabel)
        assertEquals(99, maxDishEditorQuantity(limited.copy(stockLimit = null)))
    }

    @Test
    fun checkoutAsksToOrderPendingDishesFirst() {
        // Checkout asks first only when dishes are still unsubmitted, 2 here, and opens at once
        // when none are.
        assertEquals(CheckoutTap.AskToConfirm, CheckoutConfirm.onCheckoutTap(2))
        assertEquals(CheckoutTap.OpenNow, CheckoutConfirm.onCheckoutTap(0))
        assertEquals("还有 2 件菜品未下单，是否先下单再结账？", CheckoutConfirm.title(2))
        assertFalse(CheckoutConfirm.shouldArmSubmit(2, submitting = true))
        // With the first flag false the result is Idle. With it true, a true second flag waits and
        // an error text aborts. Zero pending dishes with the last flag true opens checkout, and
        // the last flag false aborts.
        assertEquals(SubmitThenCheckoutResult.Idle, CheckoutConfirm.afterSubmit(false, false, 0, null, true))
        assertEquals(SubmitThenCheckoutResult.Waiting, CheckoutConfirm.afterSubmit(true, true, 2, null, true))
        assertEquals(SubmitThenCheckoutResult.Abort, CheckoutConfirm.afterSubmit(true, false, 2, "提交失败", true))
        assertEquals(SubmitThenCheckoutResult.OpenCheckout, CheckoutConfirm.afterSubmit(true, false, 0, null, true))
        assertEquals(SubmitThenCheckoutResult.Abort, CheckoutConfirm.afterSubmit(true, false, 0, null, false))
    }
}
