/*
 * Drives the order screen end to end under Robolectric in a 1280×800 landscape configuration. It
 * covers opening a table, browsing and searching the menu, the flavour and dish editors, stock
 * limits, sold-out marking, fixed and custom deals, cart quantities, placing and adding orders,
 * and the guest count. Tests act only through Compose semantics, then read the in-process
 * MerchantBackend's state to check what the app sent. The file-level helpers narrow matchers to
 * clickable menu cards or to dialog content, because the same text also appears in the cart, the
 * menu and the screen behind a dialog.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.MerchantBackend
import cn.obnetix.merchant.stubs.Order
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Runs the reader inside a block synchronized on the backend's state object and returns whatever
 * the reader computes.
 */
private fun <T> MerchantBackend.read(get: BackendState.() -> T): T = synchronized(state) { state.get() }

/**
 * Null while the table has no open order, as is the case right after 开台.
 */
private fun MerchantBackend.openOrder(tableId: String): Order? = read { openOrderOf(tableId) }

/** A dish card on the menu (the cart's lines carry the same name but are not clickable). */
private fun card(name: String): SemanticsMatcher = textIs(name) and hasClickAction()

/**
 * Keeps only nodes inside a dialog, where labels such as 减少 or 备注 could also match the screen
 * behind it.
 */
private fun inDialog(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(isDialog())

private fun ComposeTestRule.tapCard(name: String) = onNode(card(name)).performClick()

/** Login, floor, tap an idle table, keep the guest count the dialog offers: the order screen with its menu. */
private fun AppRule.openIdleTable(number: String) {
    // Logs in, opens the idle table and confirms the dialog's default guest count; every later
    // step waits for its screen before acting.
    login("owner", "owner123")
    compose.waitForText(number)
    compose.onNodeWithText(number).performClick()
    compose.waitForText("开台 · $number")
    compose.onNodeWithText("开台").performClick()
    compose.waitForText("桌台 $number")
    compose.waitForText("套餐") // the deals come last in the menu load
}

/** The order screen of a table, from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OrderScreenTest {
    private val app = AppRule()
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    @Test
    fun idleTableOpensWithTheGuestCountEntered() {
        app.login("owner", "owner123")
        compose.waitForText("A4")
        compose.onNodeWithText("A4").performClick()
        compose.waitForText("开台 · A4")
        // One tap on the dialog's 减少 lowers the offered count; the screen then shows 5 人, so the
        // dialog offered 6.
        compose.onNode(inDialog(hasContentDescription("减少"))).performClick()
        compose.onNodeWithText("开台").performClick()
        compose.waitForText("桌台 A4")
        compose.onNodeWithText("5 人").assertExists()
        compose.onNodeWithText("已开台（未下单，下单后同步）").assertExists()
        assertNull(app.backend.openOrder("t-a4")) // the order is made by the first 下单
    }

    @Test
    fun menuByCategoryDealsTabAndPinyinSearch() {
        app.openIdleTable("A4")
        // The 海鲜 tab must remove the 羊肉串 cards and show 小龙虾. Matching on clickable cards keeps
        // cart lines out of the check.
        compose.onNodeWithText("海鲜").performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodes(card("羊肉串")).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(card("小龙虾")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("套餐").performClick()
        compose.waitForText("双人烧烤套餐")
        compose.onNodeWithText("自选套餐 · 点击选菜").assertExists()
        compose.onNodeWithText("全部").performClick()
        compose.waitUntil(15_000) { compose.onAllNodes(card("羊肉串")).fetchSemanticsNodes().isNotEmpty() }
        // yrc is matched as pinyin initials: 羊肉串 stays, and 牛肉串, shown under 全部 before, goes.
        compose.onNodeWithText("搜索菜品").performTextInput("yrc")
        compose.waitUntil(15_000) {
            compose.onAllNodes(card("牛肉串")).fetchSemanticsNodes().isEmpty() && compose.onAllNodes(card("羊肉串")).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun flavoursEditorAndSoldOut() {
        app.openIdleTable("A4")
        // 烤馒头片: its 酱料 group takes exactly two, and 炼乳 adds ¥1.00
        compose.tapCard("烤馒头片")
        compose.waitForText("烤馒头片 · 选口味")
        // The fixed group shows its required count in the header, and 确定 stays disabled until
        // exactly two options are chosen.
        compose.onNodeWithText("酱料（选 2 项）").assertExists()
        compose.onNodeWithText("甜辣酱").performClick()
        compose.onNodeWithText("确定").assertIsNotEnabled()
        compose.onNodeWithText("炼乳").performClick()
        compose.onNodeWithText("孜然").performClick() // a third is refused
        // 9.00 less the 1.00 for 炼乳 puts the base price at ¥8.00. 甜辣酱 adds nothing, and the
        // refused 孜然 adds nothing either.
        compose.onNodeWithText("单价 ¥9.00").assertExists()
        compose.onNodeWithText("确定").assertIsEnabled().performClick()
        compose.waitForText("口味：甜辣酱/炼乳")
        // the dish editor sets quantity and remark
        compose.onNode(card("烤鸡翅")).performTouchInput { longClick() }
        compose.waitForText("加入购物车")
        compose.onNodeWithText("+").performClick()
        compose.onNodeWithText("+").performClick()
        compose.onNode(inDialog(textIs("备注"))).performTextInput("少辣")
        compose.onNodeWithText("加入购物车").performClick()
        compose.waitForText("少辣 · 改")
        // Two + taps from the editor's starting 1 give 3, at ¥12.00 each, with the remark shown on
        // the line.
        compose.onNodeWithText("¥12.00 × 3").assertExists()
        // 烤羊排 has 2 left: a third tap adds nothing
        compose.tapCard("烤羊排")
        compose.waitForText("¥68.00 × 1")
        repeat(2) { compose.tapCard("烤羊排") }
        compose.onNodeWithText("¥68.00 × 2").assertExists()
        // sold out and back, from the editor
        compose.onNode(card("烤韭菜")).performTouchInput { longClick() }
        // Marking sold out reaches the backend at once. The test reads dish m-4's soldOut flag,
        // and the menu card shows 售罄.
        compose.onNodeWithText("标记售罄").performClick()
        compose.waitForText("取消售罄")
        assertEquals(true, app.backend.read { dishes.first { it.id == "m-4" }.soldOut })
        compose.onNodeWithText("售罄").assertExists()
        compose.onNodeWithText("取消售罄").performClick()
        compose.waitForText("标记售罄")
        assertEquals(false, app.backend.read { dishes.first { it.id == "m-4" }.soldOut })
    }

    @Test
    fun fixedAndCustomDealsWithinGroupLimits() {
        app.openIdleTable("A4")
        compose.onNodeWithText("套餐").performClick()
        compose.waitForText("双人烧烤套餐")
        // A fixed deal goes straight into the cart with its child dishes listed under it.
        compose.onNodeWithText("双人烧烤套餐").performClick()
        compose.waitForText("[套餐] 双人烧烤套餐")
        compose.onNodeWithText("└ 羊肉串").assertExists()
        compose.onNodeWithText("自选烧烤拼盘").performClick()
        // The custom deal opens a picker whose group headers show each range and the count picked
        // so far.
        compose.waitForText("烤串（选 2~3 样，已选 0）")
        compose.onNodeWithText("羊肉串").performClick()
        compose.onNodeWithText("扬州炒饭").performClick()
        compose.onNodeWithText("朝鲜冷面").performClick() // 主食 takes one: refused
        compose.onNodeWithText("主食（选 1 样，已选 1）").assertExists()
        compose.onNodeWithText("加入购物车").assertIsNotEnabled()
        compose.onNodeWithText("牛肉串").performClick()
        // A second 烤串 pick reaches that group's min of 2, which enables 加入购物车.
        compose.onNodeWithText("加入购物车").assertIsEnabled().performClick()
        compose.waitForText("[套餐] 自选烧烤拼盘")
        compose.onNodeWithText("下单").performClick()
        // The first 下单 creates the order on the backend. Its total is just the two deal prices,
        // 8800 + 5800 cents, with the child dishes adding nothing.
        compose.waitUntil(15_000) { app.backend.openOrder("t-a4") != null }
        assertEquals(8800L + 5800L, app.backend.read { openOrderOf("t-a4")!!.totalCents })
    }

    @Test
    fun cartQuantitiesPlaceOrderAddDishesAndGuestCount() {
        app.openIdleTable("A4")
        compose.tapCard("烤鸡翅")
        compose.waitForText("购物车（1 件）")
        // The first 增加 belongs to the 烤鸡翅 line and raises it to 2; 青岛啤酒 then brings the cart to 3.
        compose.onAllNodesWithContentDescription("增加")[0].performClick()
        compose.tapCard("青岛啤酒")
        compose.waitForText("购物车（3 件）")
        compose.tapCard("酸梅汤")
        compose.waitForText("购物车（4 件）")
        compose.onAllNodesWithContentDescription("减少")[2].performClick() // 酸梅汤 leaves the cart
        compose.waitForText("购物车（3 件）")
        compose.onNodeWithText("下单").performClick()
        compose.waitForText("已下单（3 件）")
        // 2 × 1200 for 烤鸡翅 plus 800 for 青岛啤酒 gives 3200 cents, the ¥32.00 later seen on A4's floor
        // card. The guest count is the dialog's default of 6.
        assertEquals(1200L * 2 + 800L, app.backend.read { openOrderOf("t-a4")!!.totalCents })
        assertEquals(6, app.backend.read { openOrderOf("t-a4")!!.guestCount })
        // the floor shows the table dining with its amount
        compose.onNodeWithText("返回").performClick()
        compose.waitForText("搜索桌号")
        compose.waitForText("¥32.00") // A4's card
        // 加菜: a second batch on the same order
        compose.onNodeWithText("A4").performClick()
        compose.waitForText("已下单（3 件）")
        compose.tapCard("酸梅汤")
        // With an order already placed, the new dish is held as unsubmitted, and the submit button
        // reads 加菜 instead of 下单.
        compose.waitForText("未下单暂存（1 件）")
        compose.onNodeWithText("加菜").performClick()
        compose.waitForText("已下单（4 件）")
        // Each item keeps the batch it arrived in: the two lines from the first 下单 are batch 1,
        // and the 加菜 line is batch 2.
        assertEquals(listOf(1, 1, 2), app.backend.read { openOrderOf("t-a4")!!.items.map { it.batchNo } })
        // the guest count goes to the stand-in's order
        compose.onNodeWithText("改人数").performClick()
        compose.onNode(inDialog(hasContentDescription("增加"))).performClick()
        compose.onNodeWithText("确定").performClick()
        compose.waitForText("7 人")
        // The screen can show 7 before the backend stores it, so the test waits for the stored
        // guest count instead of asserting at once.
        compose.waitUntil(15_000) { app.backend.read { openOrderOf("t-a4")!!.guestCount } == 7 }
    }
}
