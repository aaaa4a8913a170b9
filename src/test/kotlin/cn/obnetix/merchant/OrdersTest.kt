/*
 * Drives the orders area end to end from login: list tabs and search, order detail, reprints, dish
 * returns, discounts, closing, refunds, customer receipts by batch, invoices and the queue board.
 * Each test seeds or reads the in-process MerchantBackend inside a block synchronized on its
 * state, acts through Compose semantics, and then checks both the screen and what the backend
 * recorded, such as print job kinds or refund amounts. The click helper waits for an enabled
 * matching node and tries to scroll it into view before tapping, so a click never lands on a
 * button that is still disabled.
 */
package cn.obnetix.merchant

import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.MerchantBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Both read and edit synchronize on the backend's state object, so each test-side read or change
 * runs inside one block.
 */
private fun <T> MerchantBackend.read(get: BackendState.() -> T): T = synchronized(state) { state.get() }

private fun MerchantBackend.edit(change: BackendState.() -> Unit) = synchronized(state) { state.change() }

/**
 * Returns the print job kinds in the order the backend stored them; tests compare this as a list.
 */
private fun MerchantBackend.printKinds() = read { printJobs.map { it.kind } }

/**
 * Used after a tab or search change to wait until a row has left the list.
 */
private fun ComposeTestRule.waitGone(text: String) = waitUntil(15_000) { !hasText(text) }

/** A button, pill or rail item that shows [text] (with at most an icon glyph beside it), once it is there. */
private fun ComposeTestRule.click(text: String) {
    // A node matches when its Text values include [text] and number at most two. An order card
    // with many texts is therefore not taken for a button with the same label.
    val matcher = hasClickAction() and SemanticsMatcher("shows $text") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }?.let { text in it && it.size <= 2 } == true
    }
    // Waiting for an enabled match keeps the tap from landing on a button that loading has
    // disabled.
    waitUntil(15_000) { onAllNodes(matcher and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
    // a button below the detail's fold is scrolled to first (the lists have no scroll-to parent: ignored)
    runCatching { onNode(matcher).performScrollTo() }
    onNode(matcher).performClick()
}

/** Types [text] into the orders search field (replacing what is there). */
private fun ComposeTestRule.search(text: String) {
    // onNode needs exactly one editable field on screen, which here is the search box.
    val field = onNode(hasSetTextAction())
    field.performTextClearance()
    field.performTextInput(text)
}

/** The order row (a card showing [orderNo] among its texts). */
private fun ComposeTestRule.openRow(orderNo: String) {
    // Excluding editable nodes matters because the search field holds the same order number after
    // search().
    val row = hasClickAction() and textIs(orderNo) and !hasSetTextAction()
    // Waiting for exactly one match gives the search time to finish filtering before the tap.
    waitUntil(15_000) { onAllNodes(row).fetchSemanticsNodes().size == 1 }
    onNode(row).performClick()
    waitForText("订单详情")
    waitForText("金额")
}

/** The orders list, order detail, returns, refunds, prints and the queue board, from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class OrdersTest {
    private val app = AppRule()
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    /** Login as the owner, then the rail's 订单. */
    private fun openOrders() {
        app.login("owner", "owner123")
        // 全部 9 on the floor is the sign that login has finished; the same pill is checked again
        // when the queue test returns to 桌位.
        compose.waitForText("全部 9")
        compose.click("订单")
        compose.waitForText("NO1001")
    }

    private fun openOrder(orderNo: String) {
        openOrders()
        compose.search(orderNo)
        compose.openRow(orderNo)
    }

    @Test
    fun listTabsSearchAndRefresh() {
        openOrders()
        listOf("NO1003", "NO0999", "NO1002").forEach { compose.onNodeWithText(it).assertExists() }
        // 已完成 hides the dining NO1001 and shows the completed NO0999 and NO0998.
        compose.click("已完成")
        compose.waitGone("NO1001")
        listOf("NO0999", "NO0998").forEach { compose.waitForText(it) }
        compose.click("已取消")
        compose.waitForText("NO0997")
        compose.waitGone("NO0998")
        compose.click("待结账")
        compose.waitForText("暂无订单")
        // A checkout requested at the stand-in shows after a refresh (the rail's 订单 on the orders screen).
        app.backend.edit { orders.first { it.id == "o-2" }.status = "settling" }
        compose.click("订单")
        // NO1002 now appears in the 待结账 tab that was empty before the change.
        compose.waitForText("NO1002")
        compose.click("就餐中")
        listOf("NO1001", "NO1003").forEach { compose.waitForText(it) }
        // Search matches the table number as well as the order number: A2 keeps only NO1001, while
        // 1003 matches part of NO1003.
        compose.search("A2")
        compose.waitGone("NO1003")
        compose.onNodeWithText("NO1001").assertExists()
        compose.search("1003")
        compose.waitForText("NO1003")
        compose.waitGone("NO1001")
    }

    @Test
    fun detailShowsItemsAndMoney() {
        openOrder("NO0998")
        listOf("NO0998", "A1", "已完成", "现金", "羊肉串", "×6", "朝鲜冷面", "×2", "合计", "应付").forEach { compose.waitForText(it) }
        // The amount appears twice in this detail, so the check counts nodes, because
        // onNodeWithText fails when more than one node matches.
        assertEquals(2, compose.onAllNodesWithText("¥68.00").fetchSemanticsNodes().size)
    }

    @Test
    fun reprintsAreRecorded() {
        openOrder("NO0998")
        compose.click("补打厨房票")
        compose.waitForText("厨房票已发送")
        compose.click("补打结账票")
        compose.waitForText("结账票已发送")
        // The 返回 icon leaves the detail for the list, so a queue order can be searched next.
        compose.onNodeWithContentDescription("返回").performClick()
        compose.search("Q0991")
        compose.openRow("Q0991")
        compose.waitForText("A001")
        compose.click("补打号票")
        compose.waitForText("号票已发送")
        // Each reprint adds exactly one job, recorded in the order of the taps.
        assertEquals(listOf("kitchen", "receipt", "queue_ticket"), app.backend.printKinds())
    }

    @Test
    fun returnDishesWithReasonAndReprintTheSlip() {
        openOrder("NO1001")
        compose.click("退菜")
        compose.waitForText("羊肉串（剩 10）")
        // Two taps on the first 增加 set the return count of 羊肉串 to 2 of the 10 left.
        repeat(2) { compose.onAllNodesWithContentDescription("增加")[0].performClick() }
        compose.onNodeWithText("退菜原因").performTextInput("客人不要了")
        compose.click("确认退菜")
        compose.waitForText("退菜成功")
        listOf("已退 2", "×8", "原因：客人不要了", "退菜记录").forEach { compose.waitForText(it, substring = true) }
        compose.waitForText("¥144.00")
        val line = app.backend.read { orders.first { it.id == "o-1" }.items.first { it.name == "羊肉串" } }
        assertEquals(8 to 2, line.quantity to line.returnedQuantity)
        compose.click("补打退菜单")
        compose.waitForText("退菜单已发送")
        // Confirming the return printed one slip, and the reprint added the second.
        assertEquals(listOf("return_slip", "return_slip"), app.backend.printKinds())
    }

    @Test
    fun applyAndRemoveADiscount() {
        openOrder("NO1001")
        compose.click("折扣")
        compose.click("9折 9折")
        compose.waitForText("折扣已更新")
        // 9折 takes 15.60 off 156.00 and leaves 140.40, and the order stores scheme ds-1.
        listOf("折扣（9折 9折）", "-¥15.60", "¥140.40").forEach { compose.waitForText(it) }
        assertEquals("ds-1", app.backend.read { orders.first { it.id == "o-1" }.discountSchemeId })
        compose.click("撤折扣")
        compose.waitForText("已撤销折扣")
        compose.waitGone("¥140.40")
        assertEquals("", app.backend.read { orders.first { it.id == "o-1" }.discountSchemeId })
    }

    @Test
    fun closeAnUnpaidOrder() {
        openOrder("NO1002")
        // Closing needs a second, confirming tap; the backend stores cancelled while the screen
        // shows 已取消.
        compose.click("关单")
        compose.click("确认关单")
        compose.waitForText("订单已关闭")
        compose.waitForText("已取消")
        assertEquals("cancelled", app.backend.read { orders.first { it.id == "o-2" }.status })
        // Back: the list shows the new status
        compose.onNodeWithContentDescription("返回").performClick()
        // The list row must show both the order number and its new status.
        compose.waitUntil(15_000) { compose.onAllNodes(hasClickAction() and textIs("NO1002") and textIs("已取消")).fetchSemanticsNodes().size == 1 }
    }

    @Test
    fun refundPartThenAllOfAWechatOrder() {
        openOrder("NO0999")
        compose.click("退款")
        compose.waitForText("可退")
        val amount = compose.onNodeWithText("退款金额（元）")
        amount.performTextClearance()
        // 130 is over the ¥120.00 refundable amount, and the refusal names that limit.
        amount.performTextInput("130")
        compose.click("提交退款")
        compose.waitForText("退款金额不能超过可退金额 ¥120.00")
        amount.performTextClearance()
        amount.performTextInput("20")
        compose.click("提交退款")
        // A refund starts as processing and reads as successful only after 刷新退款状态 is tapped.
        compose.waitForText("退款处理中")
        compose.click("刷新退款状态")
        compose.waitForText("退款成功")
        compose.click("查看订单")
        compose.waitForText("已退款 · 已退 ¥20.00")
        compose.click("退款")
        compose.waitForText("可退")
        // Nothing is typed this time, so the whole remaining ¥100.00, after the first ¥20.00, is
        // offered behind a confirmation.
        compose.click("提交退款")
        compose.waitForText("将退还全部可退金额 ¥100.00，确认退款？")
        compose.click("确认退款")
        compose.waitForText("退款处理中")
        compose.click("刷新退款状态")
        compose.waitForText("退款成功")
        // The backend holds both refunds in cents, in the order they were made.
        assertEquals(listOf(2000L, 10000L), app.backend.read { orders.first { it.id == "o-5" }.refunds.map { it.amountCents } })
    }

    @Test
    fun customerReceiptByBatchesWithTotal() {
        // Seeded before the list opens so the receipt reflects it: 9折 on ¥280.00 gives the ¥252.00
        // checked at the end.
        app.backend.edit { orders.first { it.id == "o-3" }.discountSchemeId = "ds-1" } // 9折 on ¥280.00
        openOrders()
        compose.search("NO1003")
        compose.waitGone("NO1001")
        compose.click("顾客小票")
        compose.waitForText("打印顾客小票")
        compose.waitForText("后厨打印机")
        // Chooses the kitchen printer, whose id p-2 then appears on every receipt job.
        compose.onNodeWithText("后厨打印机").performClick()
        compose.click("按批次")
        compose.waitForText("第 1 批", substring = true)
        compose.onNodeWithText("第 1 批", substring = true).performClick()
        compose.click("打印")
        // Two receipts are sent, both to p-2 and both carrying the discounted total.
        compose.waitForText("顾客小票已发送（2 张）")
        val jobs = app.backend.read { printJobs.filter { it.kind == "customer_receipt" } }
        assertEquals(listOf("p-2", "p-2"), jobs.map { it.printerId })
        assertTrue(jobs.all { "合计 ¥252.00" in it.content })
    }

    @Test
    fun invoiceIssuedThroughTheFormThenReprintedAndVoided() {
        openOrder("NO0998")
        compose.waitForText("未开票")
        compose.click("开发票")
        compose.waitForText("登记开票信息并打印", substring = true)
        // The editable node is matched so that the typing lands in the field rather than on its
        // label.
        compose.onNode(textIs("发票抬头") and hasSetTextAction()).performTextInput("张三")
        compose.click("开票")
        compose.waitForText("已开票，发票信息单已打印（前台小票机）")
        compose.click("关闭")
        compose.click("补打发票信息单")
        compose.waitForText("发票信息单已打印（前台小票机）")
        compose.click("作废")
        compose.waitForText("发票已作废，可重新开票")
        // One invoice print comes from issuing and one from the reprint, and voiding leaves the
        // single invoice in the void state.
        app.backend.read {
            assertEquals("void", checkout.invoices.single().status)
            assertEquals(2, printJobs.count { it.kind == "invoice" })
        }
    }

    @Test
    fun queueBoardAdvancesAnItem() {
        openOrders()
        compose.click("取号记录")
        compose.waitForText("排队取餐")
        listOf("待制作", "制作中", "可取餐", "A001号 · 开始制作", "A002号 · 可取餐", "A003号 · 已取餐").forEach { compose.waitForText(it) }
        compose.click("A001号 · 开始制作")
        compose.waitForText("A001号 · 可取餐")
        // Starting A001 stores cooking on order o-7, and its button moves on to 可取餐.
        assertEquals("cooking", app.backend.read { orders.first { it.id == "o-7" }.queueProgress })
        // The screen stays on while the board shows, and no longer once the cashier leaves it.
        val keepsScreenOn = { compose.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0 }
        assertTrue(keepsScreenOn())
        // 桌位 leaves the board for the floor, confirmed by its 全部 9 pill before the flag is checked
        // again.
        compose.click("桌位")
        compose.waitForText("全部 9")
        assertFalse(keepsScreenOn())
    }
}
