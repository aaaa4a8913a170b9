package cn.obnetix.merchant

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent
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
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performTextInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.MerchantBackend
import cn.obnetix.merchant.stubs.Order
import cn.obnetix.merchant.stubs.OrderItem
import cn.obnetix.merchant.stubs.Reservation
import cn.obnetix.merchant.stubs.TableGroup
import cn.obnetix.merchant.ui.order.GROUP_BILL_LINK_LABEL
import cn.obnetix.merchant.ui.order.MEMBER_TABLE_READONLY_HINT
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

/** A seated reservation on [tableId] with a paid deposit of [cents]. */
private fun MerchantBackend.paidDeposit(tableId: String, cents: Long) = edit {
    reservations.reservations += Reservation("r-dep", "app", now()).apply {
        status = "seated"
        tableIds = listOf(tableId)
        depositCents = cents
        depositStatus = "paid"
    }
}

/** A keyboard-style scanner: [code]'s digits in quick succession, then Enter. */
private fun SemanticsNodeInteraction.scan(code: String) =
    (code.map { NativeKeyEvent.KEYCODE_0 + (it - '0') } + NativeKeyEvent.KEYCODE_ENTER)
        .forEach { performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, it))) }

private fun ComposeTestRule.refresh() {
    val button = onNodeWithContentDescription("刷新")
    waitUntil(15_000) { SemanticsProperties.Disabled !in button.fetchSemanticsNode().config }
    button.tap()
}

/**
 * Refresh until [shown]: a tap while the floor's own table-group load is still out is answered by that load,
 * begun before the test's seats were written, so tap again.
 */
private fun ComposeTestRule.refreshUntil(shown: () -> Boolean) {
    repeat(3) { if (!shown()) refresh().also { runCatching { waitUntil(5_000, shown) } } }
    waitUntil(15_000, shown)
}

/** Waits until [count] dialog windows are open (0: all closed) and the UI is idle. */
private fun ComposeTestRule.dialogs(count: Int) {
    waitUntil(15_000) { onAllNodes(isDialog()).fetchSemanticsNodes().size == count }
    waitForIdle()
}

private fun ComposeTestRule.waitGone(text: String) = waitUntil(15_000) { !hasText(text) }

private fun inDialog(matcher: SemanticsMatcher) = matcher and hasAnyAncestor(isDialog())

/** Floor → 联台 → tap the tables → 创建组. */
private fun ComposeTestRule.createGroup(vararg numbers: String) {
    waitForText("联台") // shown once the table-group feature has loaded, which may land after the tables
    onNodeWithText("联台").tap()
    numbers.forEach { onNodeWithText(it).tap() }
    onNodeWithText("创建组 (${numbers.size})").tap()
    waitForText("联台 ${numbers.size} 桌")
}

private fun AppRule.openFloor() {
    login("owner", "owner123")
    compose.waitForText("全部 9")
}

/** Floor → group card → the primary table's group-wide order screen, its menu loaded. */
private fun ComposeTestRule.openGroupOrder(title: String) {
    onNodeWithText(title).tap()
    waitForText(GROUP_BILL_LINK_LABEL)
    waitForText("套餐")
}

/** A1+A3 grouped, ¥12.00 on each ([member] on A1's order): the open group bill. */
private fun AppRule.openGroupBillOf24(member: String = "") {
    openFloor()
    compose.createGroup("A1", "A3")
    backend.seat("t-a1")
    backend.seat("t-a3")
    backend.edit { openOrderOf("t-a1")!!.memberId = member }
    compose.refreshUntil { compose.hasText("¥24.00") }
    compose.openGroupOrder("联台 2 桌")
    compose.onNodeWithText(GROUP_BILL_LINK_LABEL).tap()
    compose.waitForText("去结账")
}

/** Table groups (联台) and the group bill, each job from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TableGroupTest {
    private val app = AppRule(prepare = { it.state.banquetExpiry = LocalDate.now().plusYears(1) })
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    @Test
    fun createAddDissolveAndCancelOnTheFloor() {
        app.openFloor()
        compose.createGroup("A1", "A3")
        val first = app.backend.group("t-a1", "t-a3")
        assertEquals("t-a1", first.primaryTableId)
        compose.onNodeWithText("主桌 A1").assertExists()

        // 加桌 from the group's ⋮ sheet.
        compose.onNodeWithContentDescription("联台操作").tap()
        compose.onNodeWithText("加桌").tap()
        compose.dialogs(1)
        compose.onNodeWithText("A4（6 人）").tap()
        compose.waitForText("联台 3 桌")
        compose.dialogs(0)
        assertEquals(listOf("t-a1", "t-a3", "t-a4"), first.tables.map { it.tableId })

        // No dishes yet: 解除联台 frees the tables.
        compose.onNodeWithContentDescription("联台操作").tap()
        compose.onNodeWithText("解除联台").tap()
        compose.dialogs(1)
        compose.onAllNodesWithText("解除联台").onLast().tap()
        compose.waitGone("联台 3 桌")
        compose.dialogs(0)
        // The freed tables lose their 联台 tag with the floor's refresh; then only the 联台 toggle says it.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("联台").fetchSemanticsNodes().size == 1 }
        assertEquals("dissolved", first.status)

        // A group with unpaid dishes can't be dissolved, only cancelled whole (its orders too).
        compose.createGroup("V2", "V3")
        val second = app.backend.group("t-v2", "t-v3")
        app.backend.seat("t-v2")
        // The ⋮ sheet follows the group snapshot: 解除联台 turns off once a refresh brings the dishes.
        compose.onNodeWithContentDescription("联台操作").tap()
        compose.refreshUntil { SemanticsProperties.Disabled in compose.onNodeWithText("解除联台").fetchSemanticsNode().config }
        compose.onNodeWithText("整组撤台").tap()
        compose.dialogs(1)
        compose.onAllNodesWithText("整组撤台").onLast().tap()
        compose.waitGone("联台 2 桌")
        assertEquals("cancelled", second.status)
        assertEquals("cancelled", app.backend.state.orders.last { it.tableId == "t-v2" }.status)
    }

    private fun orderDish(name: String) {
        compose.onNode(textIs(name) and hasClickAction()).tap()
        compose.waitForText("待下单 1 件")
        compose.onNodeWithText("下单").tap()
    }

    @Test
    fun primaryOrdersForTheGroupATapOnAMemberOpensThePrimary() {
        app.openFloor()
        compose.createGroup("A1", "A3")
        compose.openGroupOrder("联台 2 桌")
        compose.onNodeWithText("A1（主桌）、A3").assertExists()
        orderDish("烤鸡翅")
        compose.waitUntil(15_000) { app.backend.state.openOrderOf("t-a1")?.items?.any { it.name == "烤鸡翅" } == true }
        // A tap on the member table on the floor opens the group's primary table.
        compose.onNodeWithText("返回").tap()
        compose.waitForText("全部 9")
        compose.onNodeWithText("A3").tap()
        compose.waitForText("已下单（1 件）")
        compose.onNodeWithText("A1（主桌）、A3").assertExists()
        compose.onNodeWithText(MEMBER_TABLE_READONLY_HINT).assertDoesNotExist()
    }

    @Test
    fun groupCashCheckoutWithDepositAndOwnerConcession() {
        app.backend.paidDeposit("t-a3", 5000)
        app.openFloor()
        compose.createGroup("A1", "A3")
        app.backend.seat("t-a1", quantity = 10) // ¥60.00
        app.backend.seat("t-a3", quantity = 10) // ¥60.00
        compose.refreshUntil { compose.hasText("¥120.00") }
        compose.openGroupOrder("联台 2 桌")
        compose.onNodeWithText(GROUP_BILL_LINK_LABEL).tap()
        compose.waitForText("预付订金可抵 ¥50.00")
        compose.onNodeWithText("去结账").tap()
        compose.waitForText("应收 ¥120.00")
        compose.onNodeWithText("选择").tap()
        listOf("1", "0").forEach { compose.onNode(inDialog(textIs(it) and hasClickAction())).tap() }
        compose.onNodeWithText("服务补偿").tap()
        compose.waitForText("应收现金 ¥60.00") // 120 − 10 − 50
        compose.onNodeWithText("现金收款 ¥60.00").tap()
        compose.waitForText("最近结算：现金实收 ¥60.00 · 折让 ¥10.00 · 订金抵扣 ¥50.00")
        val group = app.backend.group("t-a1", "t-a3")
        assertEquals("closed", group.status)
        assertEquals(6000L, group.paidCents)
        assertEquals("服务补偿", group.concessionReason)
        assertEquals(6000L, app.backend.state.orders.filter { it.id in group.orderIds }.sumOf { it.paidCents })
    }

    /** A1+A3 grouped, ¥12.00 on each, the group bill's checkout dialog open. */
    private fun openGroupCheckout() {
        app.openGroupBillOf24()
        compose.onNodeWithText("去结账").tap()
        compose.waitForText("应收 ¥24.00")
    }

    /** The group checkout by scan, refused while the gateway is unpaid, then paid by the scanner. */
    @Test
    fun groupCheckoutByScannerCode() {
        openGroupCheckout()
        compose.onNodeWithText("扫码").tap()
        val dialog = compose.onNode(inDialog(textIs("摄像头扫码")))
        dialog.scan("7") // one key: no code, nothing sent
        compose.onNodeWithText("请用扫码枪扫顾客付款码").assertExists()
        dialog.scan("134567890123456789")
        compose.waitForText("扫码支付未开通", substring = true)
        val group = app.backend.group("t-a1", "t-a3")
        assertEquals("open", group.status)

        app.backend.edit { checkout.scanPayPaid = true }
        dialog.scan("134567890123456789")
        compose.waitForText("最近结算：扫码实收 ¥24.00")
        assertEquals("closed", group.status)
        val orders = app.backend.state.orders.filter { it.id in group.orderIds }
        assertEquals(listOf("wechat", "wechat"), orders.map { it.payType })
        assertEquals(2400L, orders.sumOf { it.wechatPaidCents })
    }

    /** A deposit larger than the bill, its refund failed while the gateway is down, then 重试退款, a refused one first. */
    @Test
    fun groupDepositRefundRetry() {
        app.backend.paidDeposit("t-a3", 5000)
        openGroupCheckout()
        compose.onNodeWithText("现金收款 ¥0.00").tap()
        compose.waitForText("订金退款失败 ¥26.00")
        val group = app.backend.group("t-a1", "t-a3")
        assertEquals("failed", group.depositRefundStatus)
        compose.onNodeWithText("重试退款").tap()
        compose.waitForText("订金退款仍未成功，请稍后再试")

        app.backend.edit { banquet.gatewayUp = true }
        compose.onNodeWithText("重试退款").tap()
        compose.waitForText("已重新发起订金退款")
        assertEquals("success", group.depositRefundStatus)
        compose.onNodeWithText("订金退款仍未成功，请稍后再试").assertDoesNotExist()
    }
}

/** Table groups (联台) and the group bill, each job from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class TableGroupBillTest {
    private val app = AppRule(prepare = { it.state.banquetExpiry = LocalDate.now().plusYears(1) })
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    @Test
    fun groupBillChangesPrimaryAddsSplitsAndRemovesTables() {
        app.openFloor()
        compose.createGroup("A1", "A3")
        compose.openGroupOrder("联台 2 桌")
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
    fun groupInvoiceAfterCheckout() {
        checkoutGroupOf24()
        compose.onNode(textIs("发票") and hasClickAction()).tap()
        issueInvoice()
    }

    @Test
    fun groupInvoiceRegisteredBeforeCheckoutIsIssuedAfterIt() {
        app.openGroupBillOf24(member = "mb-1") // the member's default invoice profile fills the form
        compose.waitForText("保存发票信息") // the bill's invoice section, loaded after its members
        compose.onNodeWithText("保存发票信息").tap()
        compose.waitForText("发票抬头")
        compose.onNode(inDialog(textIs("开票") and hasClickAction())).tap()
        compose.waitForText("发票信息已保存，结账后可开票/打印")
        compose.onNode(inDialog(textIs("关闭") and hasClickAction())).tap()
        compose.dialogs(0)
        payGroupOf24InCash()
        val group = app.backend.group("t-a1", "t-a3")
        compose.waitUntil(15_000) { app.backend.state.checkout.invoices.single { it.groupId == group.id }.status == "issued" }
        assertEquals(2400L, app.backend.state.checkout.invoices.single { it.groupId == group.id }.amountCents)
    }

    @Test
    fun groupHistoryByDayWithInvoicing() {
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
        app.openGroupBillOf24()
        payGroupOf24InCash()
    }

    /** The open ¥24.00 group bill paid in cash, its after-checkout steps done. */
    private fun payGroupOf24InCash() {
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
