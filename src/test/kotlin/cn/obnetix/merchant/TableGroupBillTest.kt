package cn.obnetix.merchant

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.MerchantBackend
import cn.obnetix.merchant.stubs.Order
import cn.obnetix.merchant.stubs.OrderItem
import cn.obnetix.merchant.stubs.Reservation
import cn.obnetix.merchant.ui.order.GROUP_BILL_LINK_LABEL
import cn.obnetix.merchant.ui.order.MEMBER_TABLE_READONLY_HINT
import cn.obnetix.merchant.ui.order.memberGroupBarText
import cn.obnetix.merchant.stubs.TableGroup
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

private fun MerchantBackend.edit(change: BackendState.() -> Unit) = synchronized(state) { state.change() }

private fun MerchantBackend.group(vararg tableIds: String): TableGroup =
    synchronized(state) { state.tableGroups.last { g -> tableIds.all { id -> g.tables.any { it.tableId == id } } } }

/** A dining order with [quantity] × m-1 on [tableId], written straight into the stand-in's state. */
private fun MerchantBackend.seat(tableId: String, quantity: Int = 2) = edit {
    val dish = dishes.first { it.id == "m-1" }
    orders += Order(nextId("o-"), "NO${nextId("")}", tableId, 2, now()).apply {
        items += OrderItem(nextId("i-"), dish.id, dish.name, dish.unit, quantity, dish.priceCents, "", 1)
    }
}

private fun ComposeTestRule.refresh() {
    val button = onNodeWithContentDescription("刷新")
    waitUntil(15_000) { SemanticsProperties.Disabled !in button.fetchSemanticsNode().config }
    button.tap()
}

/**
 * A click through the node's OnClick action: a touch injected right after a dialog window closes (or while a
 * freshly recomposed dialog settles) is refused now and then, the semantics action never is.
 */
private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

/** Waits until [count] dialog windows are open (0: all closed) and the UI is idle. */
private fun ComposeTestRule.dialogs(count: Int) {
    waitUntil(15_000) { onAllNodes(isDialog()).fetchSemanticsNodes().size == count }
    waitForIdle()
}

private fun ComposeTestRule.waitGone(text: String) = waitUntil(15_000) { !hasText(text) }

private fun inDialog(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(isDialog())

/** Floor → 联台 → tap the tables → 创建组. */
private fun ComposeTestRule.createGroup(vararg numbers: String) {
    onNodeWithText("联台").tap()
    numbers.forEach { onNodeWithText(it).tap() }
    onNodeWithText("创建组 (${numbers.size})").tap()
    waitForText("联台 ${numbers.size} 桌")
}

/** Issue #10 (jobs 3, 5, 6): table groups (联台) and the group bill, each job from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TableGroupBillTest {
    private val app = AppRule(prepare = { it.state.banquetExpiry = LocalDate.now().plusYears(1) })
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    private fun openFloor() {
        app.login("owner", "owner123")
        compose.waitForText("全部 9")
    }

    /** Floor → group card → the primary table's group-wide order screen, its menu loaded. */
    private fun openGroupOrder(title: String) {
        compose.onNodeWithText(title).tap()
        compose.waitForText(GROUP_BILL_LINK_LABEL)
        compose.waitForText("套餐")
    }

    @Test
    fun job3_groupBillChangesPrimaryAddsSplitsAndRemovesTables() {
        openFloor()
        compose.createGroup("A1", "A3")
        openGroupOrder("联台 2 桌")
        compose.onNodeWithText(GROUP_BILL_LINK_LABEL).tap()
        compose.waitForText("联台账单 · A1、A3")

        compose.onNodeWithText("改主桌").tap()
        compose.onNodeWithText("设 A3 为主桌").tap()
        compose.waitForText("主桌已变更")
        compose.dialogs(0)
        val group = app.backend.group("t-a1", "t-a3")
        assertEquals("t-a3", group.primaryTableId)

        compose.onNodeWithText("+ 加桌").tap()
        compose.onNode(inDialog(textIs("A4"))).tap()
        compose.onNodeWithText("人数").performTextInput("6")
        compose.onNodeWithText("确认加桌").tap()
        compose.waitForText("联台账单 · A1、A3、A4")
        compose.dialogs(0)
        assertEquals(6, group.tables.first { it.tableId == "t-a4" }.headcount)

        compose.onNodeWithText("拆台").tap()
        compose.onNodeWithText("拆台原因").performTextInput("客人分开结")
        compose.onNodeWithText("拆出 A1").tap()
        compose.waitForText("联台账单 · A3、A4")
        compose.dialogs(0)
        compose.onNodeWithText("拆台").tap()
        compose.onNodeWithText("移出 A3").assertIsNotEnabled() // the primary table only splits off
        compose.onNodeWithText("移出 A4").tap()
        compose.waitForText("已移出")
        assertEquals(listOf("create", "change_primary", "add_table", "split_table", "remove_table", "auto_dissolve"), group.events.map { it.type })
        assertEquals("dissolved", group.status)
        assertEquals("客人分开结", group.events.first { it.type == "split_table" }.reason)
    }

    @Test
    fun job5_groupInvoiceAfterCheckout() {
        checkoutGroupOf24()
        compose.onNode(textIs("发票") and hasClickAction()).tap()
        issueInvoice()
    }

    @Test
    fun job6_groupHistoryByDayWithInvoicing() {
        checkoutGroupOf24()
        compose.onNodeWithText("返回桌台").tap()
        compose.waitForText("全部 9")
        compose.onNode(textIs("订单") and hasClickAction()).tap()
        compose.waitForText("联台订单")
        compose.onNodeWithText("联台订单").tap()
        compose.waitForText("桌台：A1 / A3")
        compose.onNodeWithText("菜品 4 份 · 桌单 2 张 · 实收 ¥24.00").assertExists()
        compose.onNodeWithText("桌台：A1 / A3").tap()
        compose.onNodeWithText("填写发票").tap()
        issueInvoice()
    }

    /** A1+A3 grouped, ¥12.00 on each, paid in cash from the group bill. */
    private fun checkoutGroupOf24() {
        openFloor()
        compose.createGroup("A1", "A3")
        app.backend.seat("t-a1")
        app.backend.seat("t-a3")
        compose.refresh()
        compose.waitForText("¥24.00")
        openGroupOrder("联台 2 桌")
        compose.onNodeWithText(GROUP_BILL_LINK_LABEL).tap()
        compose.waitForText("去结账")
        compose.onNodeWithText("去结账").tap()
        compose.waitForText("现金收款 ¥24.00")
        compose.onNodeWithText("现金收款 ¥24.00").tap()
        compose.waitForText("最近结算：现金实收 ¥24.00")
        compose.waitForText("返回桌台") // the closed group reloaded: the bill's after-checkout steps are done
        compose.dialogs(0)
    }

    /** The invoice form: a title, 开票, then the stand-in holds the group's invoice issued for the paid ¥24.00. */
    private fun issueInvoice() {
        compose.waitForText("发票抬头")
        compose.onNodeWithText("发票抬头").performTextInput("老街科技有限公司")
        compose.onNode(inDialog(textIs("开票") and hasClickAction())).tap()
        compose.waitForText("已开票", substring = true)
        val group = app.backend.group("t-a1", "t-a3")
        val invoice = app.backend.state.checkout.invoices.single { it.groupId == group.id }
        assertEquals("issued", invoice.status)
        assertEquals(2400L, invoice.amountCents)
    }
}
