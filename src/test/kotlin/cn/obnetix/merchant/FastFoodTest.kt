/*
 * Runs the quick-service counter through MainActivity: browsing the menu, editing the cart,
 * placing and paying queue orders, cancelling one and watching the today count, with checks on the
 * stub backend's state. The screen helpers wait before they click: tap waits for its text,
 * tapInDialog for an enabled node inside a dialog, and addDish for the new cart count. The backend
 * helpers lock the BackendState instance while reading. Queue orders are picked out by type and by
 * having no table. placeAndPayCash needs a total that the ¥50.00 quick amount covers.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Adds a dialog ancestor to any matcher, so the same text on the screen underneath doesn't match.
 */
private fun inDialog(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(isDialog())

/** Clicks the dialog's node once it is there and enabled (the checkout sheet enables its inputs once the amount due is in). */
private fun ComposeTestRule.tapInDialog(matcher: SemanticsMatcher) {
    // Waits for at least one enabled match, then clicks through onNode, which needs exactly one
    // match.
    waitUntil(15_000) { onAllNodes(inDialog(matcher) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    onNode(inDialog(matcher)).performClick()
}

private fun ComposeTestRule.tap(text: String) {
    // onNodeWithText also needs a single match, so this helper suits text that is shown only once.
    waitForText(text)
    onNodeWithText(text).performClick()
}

/** 今日订单：当前营业日开的、未取消的单（stats/overview 的算法）。 */
private fun BackendState.todayCount() = synchronized(this) {
    // !isBefore means an order opened exactly at businessDayStart() counts as today's.
    orders.count { it.status != "cancelled" && !it.openedAt.isBefore(businessDayStart()) }
}

/**
 * A queue-type order with an empty table id is a fast-food order.
 */
private fun BackendState.queueOrders(): List<Order> = synchronized(this) { orders.filter { it.orderType == "queue" && it.tableId.isEmpty() } }

/** The quick-service counter, each job from MainActivity's start (login → floor → rail 快餐). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class FastFoodTest {
    private val app = AppRule()
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    /** 快餐 shows on the rail for the cashier roles (Session.canCashier: every role but waiter; the seed has owner and staff). */
    private fun openFastFood(account: String = "owner", password: String = "owner123") {
        app.login(account, password)
        compose.waitForText("快餐")
        compose.tap("快餐")
        // 菜品之后还在读套餐；读完（出现「套餐」）才能切分类。
        compose.waitForText("套餐")
    }

    /** A dish or deal card on the menu (the cart shows the same names, without a click action). */
    private fun card(name: String) = textIs(name) and hasClickAction()

    private fun addDish(name: String, cartCountAfter: Int) {
        // The cart heading's new count is the sign that the add has gone through.
        compose.onNode(card(name)).performClick()
        compose.waitForText("购物车（$cartCountAfter）")
    }

    /** 下单结账 → the checkout sheet for the queue order → cash → 完成. */
    private fun placeAndPayCash() {
        compose.tap("下单结账")
        compose.tapInDialog(textIs("现金"))
        compose.tapInDialog(textIs("¥50.00"))
        // The confirm label carries the amount, so it is matched by substring.
        compose.tapInDialog(textIs("确认收款", substring = true))
        compose.waitForText("收款成功")
        compose.tap("完成")
        compose.waitForText("支付成功")
    }

    @Test
    fun menuByCategorySearchFlavoursDealsAndSoldOut() {
        openFastFood("staff", "staff123")
        // A category shows only its own dishes: 扬州炒饭 appears while 羊肉串 is hidden, and 全部 brings
        // 羊肉串 back.
        compose.tap("主食")
        compose.waitUntil(15_000) { compose.hasText("扬州炒饭") && !compose.hasText("羊肉串") }
        compose.tap("全部")
        compose.waitForText("羊肉串")
        // onNode needs a single text field here, the search box; "yrc" keeps 羊肉串 and hides 牛肉串.
        compose.onNode(hasSetTextAction()).performTextInput("yrc")
        compose.waitUntil(15_000) { !compose.hasText("牛肉串") }
        // 有口味的菜先选口味。
        compose.onNode(card("羊肉串")).performClick()
        compose.waitForText("羊肉串 · 选口味")
        compose.tapInDialog(textIs("微辣"))
        compose.tap("确定")
        compose.waitForText("购物车（1）")
        compose.onNodeWithText("微辣").assertExists()
        compose.onNode(hasSetTextAction()).performTextClearance()
        // 固定套餐直接加入；自选套餐在每组的最少/最多之间选。
        compose.tap("套餐")
        compose.onNode(card("双人烧烤套餐")).performClick()
        compose.waitForText("[套餐] 双人烧烤套餐")
        compose.onNode(card("自选烧烤拼盘")).performClick()
        compose.waitForText("自选烧烤拼盘 · ¥58.00")
        // The option texts are matched in the unmerged tree, where each keeps its own node inside
        // the dialog.
        compose.waitUntil(15_000) { compose.onAllNodes(inDialog(textIs("朝鲜冷面")), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        listOf("牛肉串", "烤韭菜", "朝鲜冷面").forEach { compose.onNode(inDialog(textIs(it)), useUnmergedTree = true).performClick() }
        compose.tap("加入购物车")
        compose.waitForText("[套餐] 自选烧烤拼盘")
        // Cart count 3 means one flavoured dish plus two deals, each deal counted once.
        compose.onNodeWithText("购物车（3）").assertExists()
        // 估清：编辑里标记售罄，门店的菜随之售罄，再取消。
        compose.tap("全部")
        // The 编辑 button under the card whose text is 烤韭菜.
        val edit = textIs("编辑") and hasAnyAncestor(textIs("烤韭菜"))
        compose.waitUntil(15_000) { compose.onAllNodes(edit).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(edit).performClick()
        compose.tap("标记售罄")
        compose.waitForText("取消售罄")
        // Sold-out is written to the backend's dish, and clearing it writes false back.
        assertTrue(synchronized(app.backend.state) { app.backend.state.dishes.first { it.name == "烤韭菜" }.soldOut })
        compose.tap("取消售罄")
        compose.waitForText("标记售罄")
        assertTrue(synchronized(app.backend.state) { !app.backend.state.dishes.first { it.name == "烤韭菜" }.soldOut })
    }

    @Test
    fun cartStepsDealsAsUnitsGuestsAndTeaFee() {
        openFastFood()
        addDish("烤鸡翅", 1)
        addDish("烤鸡翅", 2)
        compose.tap("套餐")
        compose.onNode(card("双人烧烤套餐")).performClick()
        compose.waitForText("购物车（3）")
        compose.onNodeWithText("×10").assertExists()
        // 套餐整套加减：副行跟着父行的份数走。
        compose.onAllNodesWithContentDescription("增加")[1].performClick()
        compose.waitForText("购物车（4）")
        compose.onNodeWithText("×20").assertExists()
        // Two decrements remove both sets: the count drops back to 2 and no ×10 child remains.
        compose.onAllNodesWithContentDescription("减少")[1].performClick()
        compose.onAllNodesWithContentDescription("减少")[1].performClick()
        compose.waitForText("购物车（2）")
        assertTrue(!compose.hasText("×10"))
        // 人数 3：茶位费每位 ¥2.00 计入合计（烤鸡翅 2 × ¥12.00 + ¥6.00）。
        compose.tap("修改")
        compose.waitForText("就餐人数")
        // Two taps on the dialog's 增加 take the default of one guest to 3.
        repeat(2) { compose.onNode(inDialog(hasContentDescription("增加"))).performClick() }
        compose.tap("确定")
        compose.waitForText("3 人")
        compose.onNodeWithText("茶位费 ¥2.00 × 3").assertExists()
        compose.onNodeWithText("¥30.00").assertExists()
    }

    @Test
    fun queueOrderPaidInCashShowsQueueNumberPrintsAndReprints() {
        openFastFood()
        addDish("烤鸡翅", 1)
        placeAndPayCash()
        // Read right after payment, so the last queue order is the one just paid.
        val order = app.backend.state.queueOrders().last()
        assertEquals("cash", order.payType)
        assertEquals(1400L, order.paidCents) // ¥12.00 + 茶位费 1 位 ¥2.00
        // The queue number on screen matches the backend order's.
        compose.waitForText(order.queueNumber)
        compose.waitForText("号票 ${order.queueNumber} 已打印", substring = true)
        compose.waitForText("秒后开始下一单", substring = true)
        // 停留 keeps the success view up, so 补打号票 and 下一单 can still be tapped.
        compose.tap("停留")
        compose.tap("补打号票")
        compose.waitForText("号票已补打")
        // One ticket printed at payment plus the reprint makes two queue_ticket jobs.
        assertEquals(2, synchronized(app.backend.state) { app.backend.state.printJobs.count { it.kind == "queue_ticket" } })
        compose.tap("下一单")
        // 下一单 starts again from an empty cart.
        compose.waitForText("购物车（0）")
    }

    @Test
    fun cancellingTheCheckoutClosesTheUnpaidOrder() {
        openFastFood()
        // Queue orders before the attempt; the wait below needs exactly one more, and the last one
        // cancelled.
        val seeded = app.backend.state.queueOrders().size
        addDish("烤羊排", 1) // limited: 2 left
        compose.tap("下单结账")
        // Opening the sheet has already created the queue order; closing the sheet cancels it.
        compose.tapInDialog(textIs("关闭"))
        compose.waitUntil(15_000) { app.backend.state.queueOrders().size == seeded + 1 && app.backend.state.queueOrders().last().status == "cancelled" }
        compose.waitUntil(15_000) { compose.onAllNodes(inDialog(textIs("关闭"))).fetchSemanticsNodes().isEmpty() }
        // 关单落定、订单号释放后才能再下单。
        compose.waitUntil(15_000) { SemanticsProperties.Disabled !in compose.onNodeWithText("下单结账").fetchSemanticsNode().config }
        compose.onNodeWithText("购物车（1）").assertExists()
        // The limited dish's stock returns to 2 after the cancel.
        assertEquals(2, synchronized(app.backend.state) { app.backend.state.dishes.first { it.name == "烤羊排" }.stock }) // back in stock
    }

    @Test
    fun todaysOrderCountShowsAndRisesAfterAnOrder() {
        openFastFood()
        // The backend's own count, to compare with the 今日订单 figure on screen.
        val before = app.backend.state.todayCount()
        compose.waitForText("今日订单 $before")
        addDish("烤韭菜", 1)
        placeAndPayCash()
        compose.tap("下一单")
        // Checked after 下一单: the figure has risen by the one paid order.
        compose.waitForText("今日订单 ${before + 1}")
    }
}
