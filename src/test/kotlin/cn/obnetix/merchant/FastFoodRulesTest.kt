/*
 * Tests FastFoodViewModel's cart and guest rules and FastFoodUiState's totals directly, then the
 * ordering lock after an unknown create outcome through the running app. The view model is built
 * from the AppRule application's repositories, and its state is read straight after each call. The
 * last test drives the screen and switches the stub backend's reachability off and on.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.obnetix.merchant.ui.cashier.CartLine
import cn.obnetix.merchant.ui.cashier.DealItemUi
import cn.obnetix.merchant.ui.cashier.DealUi
import cn.obnetix.merchant.ui.cashier.fixedDealLineId
import cn.obnetix.merchant.ui.fastfood.FastFoodUiState
import cn.obnetix.merchant.ui.fastfood.FastFoodViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules under the fast-food jobs: FastFoodViewModel's cart rules, FastFoodUiState's total, the create lock. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FastFoodRulesTest {
    private val app = AppRule()
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    /**
     * A fixed deal priced at 8,800 cents, with 10 of m-1 and 2 of m-9 in each set.
     */
    private val deal = DealUi("d-1", "双人烧烤套餐", 8800, false, listOf(DealItemUi("m-1", "羊肉串", 10), DealItemUi("m-9", "青岛啤酒", 2)))

    /** The view model as FastFoodRoute builds it; the cart rules below change state at once, without a call. */
    private fun viewModel() = FastFoodViewModel(
        app.app.menuRepository, app.app.orderRepository, app.app.orderQueryRepository, app.app.terminalRepository,
        app.app.statsRepository,
    )

    @Test
    fun aDealChangesAsOneUnit() {
        val vm = viewModel()
        vm.tapDeal(deal)
        // The parent line's id, derived from the deal id; the child lines have their own ids.
        val parent = fixedDealLineId(deal.id)
        vm.increment(parent)
        // Incrementing the parent scales every child: 2 sets give 10 × 2 = 20 and 2 × 2 = 4.
        // cartCount counts only the 2 sets.
        assertEquals(listOf(2, 20, 4), vm.state.value.cart.map { it.quantity })
        assertEquals(2, vm.state.value.cartCount)
        // 副行不能单独增减；父行减到 0 整套移除。
        vm.decrement(vm.state.value.cart[1].lineId)
        vm.increment(vm.state.value.cart[1].lineId)
        assertEquals(listOf(2, 20, 4), vm.state.value.cart.map { it.quantity })
        // Two decrements take the parent from 2 to 0, which removes its children too.
        vm.decrement(parent)
        vm.decrement(parent)
        assertTrue(vm.state.value.cart.isEmpty())
    }

    @Test
    fun guestCountStaysWithinOneToFifty() {
        val vm = viewModel()
        // Out-of-range counts are clamped: 0 becomes 1 and 80 becomes 50; values in range pass
        // through unchanged.
        vm.setGuestCount(0)
        assertEquals(1, vm.state.value.guestCount)
        vm.setGuestCount(80)
        assertEquals(50, vm.state.value.guestCount)
        vm.setGuestCount(7)
        assertEquals(7, vm.state.value.guestCount)
    }

    @Test
    fun theTeaFeeCountsPerGuestInTheTotalWhenTheShopChargesIt() {
        val line = CartLine("m-3", "m-3", "烤鸡翅", 1200, 2)
        // The tea fee is per guest: 200 × 3 = 600, added to 2 × 1,200 = 2,400 for a total of
        // 3,000. Disabled, the fee adds nothing, and an empty cart totals 0 even with the fee on
        // and 3 guests.
        val charged = FastFoodUiState(cart = listOf(line), guestCount = 3, teaFeeEnabled = true, teaFeeCents = 200)
        assertEquals(600L, charged.teaFeeTotalCents)
        assertEquals(3000L, charged.cartTotalCents)
        assertEquals(2400L, charged.copy(teaFeeEnabled = false).cartTotalCents)
        assertEquals(0L, charged.copy(cart = emptyList()).cartTotalCents)
    }

    @Test
    fun anUnknownCreateOutcomeLocksOrderingUntilAcknowledged() {
        app.login("owner", "owner123")
        compose.waitForText("快餐")
        compose.onNodeWithText("快餐").performClick()
        compose.waitForText("套餐")
        compose.onNode(hasText("烤鸡翅") and hasClickAction()).performClick()
        compose.waitForText("购物车（1）")
        // Order count before the attempt, read under the lock on the backend state.
        val orders = synchronized(app.backend.state) { app.backend.state.orders.size }
        // The request is dropped on the way: the app can't tell whether the order was made.
        app.backend.reachable = false
        compose.onNodeWithText("下单结账").performClick()
        compose.waitForText(FastFoodViewModel.UNKNOWN_CREATE_MESSAGE)
        // The backend is reachable again, yet 下单结账 stays disabled and the order count is
        // unchanged.
        app.backend.reachable = true
        compose.onNodeWithText("下单结账").assertIsNotEnabled()
        assertEquals(orders, synchronized(app.backend.state) { app.backend.state.orders.size })
        // Acknowledging clears the message and enables ordering again.
        compose.onNodeWithText("我已核对").performClick()
        compose.waitUntil(15_000) { !compose.hasText(FastFoodViewModel.UNKNOWN_CREATE_MESSAGE) }
        compose.onNodeWithText("下单结账").assertIsEnabled()
    }
}
