/*
 * Drives the banquet screens from MainActivity against MerchantBackend, one nested class per job.
 * Each class hands BanquetCase an AppRule, mostly from banquetRule, whose prepare step shapes the
 * backend's state before the activity starts; startedEvent adds a running event where a case needs
 * one. Steps move through the UI with click, which waits for the nth match and fires its click
 * action, and with waitForText. Results are then checked or changed in the backend's state through
 * read. openHall and openEventCheckout are the shared paths to the hall screen and to the
 * whole-event checkout dialog.
 */
package cn.obnetix.merchant

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.BanquetEvent
import cn.obnetix.merchant.stubs.BanquetEventTable
import cn.obnetix.merchant.stubs.MerchantBackend
import cn.obnetix.merchant.stubs.Order
import cn.obnetix.merchant.stubs.OrderItem
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Every case runs on a 1280dp by 800dp landscape screen.
 */
private const val WIDE = "w1280dp-h800dp-land"

/** The banquet edition, set paid by test code only. */
private fun banquetRule(account: String = "owner", prepare: (BackendState) -> Unit = {}) = AppRule(
    storedLogin = "$account/${account}123",
    prepare = {
        it.state.banquetExpiry = LocalDate.now().plusYears(1)
        prepare(it.state)
    },
)

/**
 * Runs the block while holding the state object's lock, since the backend serves requests on other
 * threads; the few writes made here, such as gatewayUp = true, go through it too.
 */
private fun <T> MerchantBackend.read(get: BackendState.() -> T): T = synchronized(state) { state.get() }

private fun ComposeTestRule.click(text: String, index: Int = 0) {
    // Waits until more than index nodes carry the text, so index 2 means a third match exists
    // before it is tapped; index counts in the order onAllNodesWithText returns.
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().size > index }
    // tap fires the node's click action instead of injecting a touch.
    onAllNodesWithText(text)[index].tap()
}

/** Floor → the 宴会厅 pill → the hall screen with its seeded hall. */
private fun AppRule.openHall() {
    // 全部 9 shows once the floor has loaded, and only then is the pill clicked.
    compose.waitForText("全部 9")
    compose.click("宴会厅")
    // 牡丹厅 is the hall the backend starts with.
    compose.waitForText("牡丹厅")
}

/** The hall → the seeded event → its 整场结账 dialog with the settlement preview. */
private fun AppRule.openEventCheckout() {
    openHall()
    compose.waitForText("王府婚宴")
    compose.click("王府婚宴")
    compose.waitForText("整场结账")
    compose.click("整场结账")
    // ¥36.00 is the two 1,800-cent dishes startedEvent puts on V2 by default, so cases that open
    // checkout start their event with dishes = 2; substring because the line carries more text.
    compose.waitForText("消费合计 ¥36.00", substring = true)
}

/** An event on the seeded hall's V2 and V3, started (one open order each, [dishes] on V2), with [depositCents] from its reservation. */
private fun BackendState.startedEvent(dishes: Int = 2, depositCents: Long = 0): BanquetEvent {
    // An event in hall bh-1 dated today; depositCents is passed as the last argument.
    val event = BanquetEvent(nextId("be-"), "王府婚宴", "bh-1", 0, today().toString(), "dinner", 10, "", "", depositCents)
    // Each table gets its own open order, appended to the backend's orders, and an event table
    // pointing at it.
    listOf("t-v2", "t-v3").forEach { tableId ->
        val order = Order(nextId("o-"), nextId("NO"), tableId, 10, now()).also { orders += it }
        // Only V2 gets a line: dishes portions at 1,800 cents, so dishes = 2 gives 3,600 cents.
        if (tableId == "t-v2" && dishes > 0) order.items += OrderItem(nextId("i-"), "m-7", "扬州炒饭", "份", dishes, 1800, "", 1)
        // Active and linked to its order by id, as a started table is.
        event.tables += BanquetEventTable(nextId("bet-"), tableId, 10).apply { status = "active"; orderId = order.id }
    }
    // Marking the event active makes it a started event; FloorStrip turns it back into a draft.
    event.status = "active"
    // Added to the backend's events so listings return it.
    banquet.events += event
    return event
}

/** One class of cases: [app] started as [rule] gives it, on a wide landscape screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = WIDE)
abstract class BanquetCase(rule: AppRule) {
    /**
     * JUnit makes a new instance for each test method, so the rule expression in a subclass's
     * constructor call builds a fresh app and backend per test.
     */
    protected val app = rule
    protected val compose = app.compose

    /**
     * Exposing the chain as the rule is what runs AppRule's setup before the activity and its
     * shutdown after.
     */
    @get:Rule
    val rules: RuleChain = app.chain
}

/** Banquet home, banquet hall and banquet orders against the stand-in, each job from MainActivity's start. */
@RunWith(Enclosed::class)
class BanquetTest {
    class Home : BanquetCase(banquetRule()) {
        @Test
        fun railOpensTheHomeWithStatusAndBothEntries() {
            compose.waitForText("全部 9")
            // 宴席 is the rail entry reached once the edition is paid.
            compose.click("宴席")
            compose.waitForText("宴席状态")
            compose.onNodeWithText("已开通").assertExists()
            // The home shows the expiry banquetRule set, one year ahead, in ISO form.
            compose.onNodeWithText(LocalDate.now().plusYears(1).toString()).assertExists()
            compose.onNodeWithText("预订").assertExists()
            compose.click("宴会厅")
            compose.waitForText("牡丹厅")
        }
    }

    /**
     * The edition lapsed three days before the start.
     */
    class Expired : BanquetCase(AppRule(storedLogin = "owner/owner123", prepare = { it.state.banquetExpiry = LocalDate.now().minusDays(3) })) {
        @Test
        fun expiredEditionShowsTheNoticeOnceAndNoEntry() {
            compose.waitForText("宴席版已过期")
            // Dismissing the notice reveals the floor.
            compose.click("我知道了")
            compose.waitForText("全部 9")
            // After dismissal the notice does not come back, and the rail offers no 宴席 entry.
            assertTrue(!compose.hasText("宴席版已过期") && !compose.hasText("宴席"))
        }
    }

    /**
     * The hall list starts empty, so the empty-state message shows.
     */
    class Halls : BanquetCase(banquetRule(prepare = { it.banquet.halls.clear() })) {
        @Test
        fun ownerCreatesRenamesDisablesAndDeletesAHall() {
            compose.waitForText("全部 9")
            compose.click("宴会厅")
            compose.waitForText("还没有宴会厅")
            compose.click("新建宴会厅")
            compose.onNodeWithText("名称").performTextInput("芙蓉厅")
            compose.click("保存")
            compose.waitForText("已新建宴会厅")
            compose.click("编辑")
            compose.onNodeWithText("名称").performTextReplacement("芙蓉大厅")
            compose.click("保存")
            // the dialog's field holds the new name too: once the dialog is gone, it is the reloaded list's
            compose.waitUntil(15_000) { !compose.hasText("编辑宴会厅") }
            compose.waitForText("芙蓉大厅")
            compose.click("停用")
            compose.waitForText("已停用芙蓉大厅")
            // The backend records the disable as status disabled.
            assertEquals("disabled", app.backend.read { banquet.halls.single().status })
            compose.click("删除")
            compose.click("确定")
            compose.waitForText("已删除宴会厅")
            // The delete removed the only hall.
            assertTrue(app.backend.read { banquet.halls.isEmpty() })
        }
    }

    class Zones : BanquetCase(banquetRule()) {
        @Test
        fun ownerEditsZonesAndTheirTables() {
            app.openHall()
            compose.click("新增区域")
            compose.onNodeWithText("名称").performTextInput("包间区")
            compose.click("保存")
            // A new zone is listed collapsed (▶) with no tables.
            compose.waitForText("▶ 包间区 · 0 桌")
            // Assign A1 to the new (third) zone.
            compose.click("餐饮桌位", 2)
            compose.click("A1")
            compose.click("保存")
            // A1 now counts in the new zone.
            compose.waitForText("▶ 包间区 · 1 桌")
            // Move V2 from 主桌区 to 散桌区, then take V3 out of the hall.
            compose.click("▶ 主桌区 · 2 桌")
            compose.waitForText("V2")
            // The third 删除 node here opens V2's table dialog, as the next wait checks.
            compose.click("删除", 2)
            compose.waitForText("桌位 V2 · 主桌区")
            // Picking another zone in the dialog moves the table there.
            compose.click("散桌区")
            compose.waitForText("已移到散桌区")
            // 主桌区 stays expanded (▼) with V3 left.
            compose.waitForText("▼ 主桌区 · 1 桌")
            // The third 删除 node is now V3's row.
            compose.click("删除", 2)
            compose.click("移出宴会厅")
            compose.waitForText("已移出V3")
            // Rename, disable and delete the new zone.
            compose.click("编辑", 3)
            compose.onNodeWithText("名称").performTextReplacement("贵宾区")
            compose.click("保存")
            compose.waitForText("▶ 贵宾区 · 1 桌")
            compose.click("停用", 3)
            compose.waitForText("已停用贵宾区")
            val zones = app.backend.read { banquet.halls.single().zones.map { it.name to it.tableIds.toList() } }
            // Expected end state: 主桌区 empty after V2 moved and V3 left the hall, 散桌区 holding A4
            // and V2, and the new zone holding A1.
            assertEquals(listOf("主桌区" to emptyList(), "散桌区" to listOf("t-a4", "t-v2"), "贵宾区" to listOf("t-a1")), zones)
            // zones[2] is the new zone, still present until the delete below.
            assertEquals("disabled", app.backend.read { banquet.halls.single().zones[2].status })
            compose.click("删除", 3)
            compose.click("确定")
            compose.waitForText("已删除区域")
            // Only the two starting zones remain.
            assertEquals(2, app.backend.read { banquet.halls.single().zones.size })
        }
    }

    class Events : BanquetCase(banquetRule()) {
        @Test
        fun ownerCreatesStartsAndEditsTheTablesOfAnEvent() {
            app.openHall()
            compose.click("开办活动")
            compose.onNodeWithText("宴会名称").performTextInput("王府婚宴")
            // Tables are picked by their label with the zone name.
            compose.click("V2 · 主桌区")
            compose.click("V3 · 主桌区")
            compose.click("创建")
            compose.waitForText("已新建宴会")
            // 开席 starts the event, opening one order per table.
            compose.click("开席")
            compose.waitForText("已开席")
            val event = app.backend.read { banquet.events.single() }
            assertEquals("active", event.status)
            // Each event table's order sits on its own table, in the order the tables were picked.
            assertEquals(listOf("t-v2", "t-v3"), app.backend.read { event.tables.map { orders.first { o -> o.id == it.orderId }.tableId } })
            // Headcount of V2, then cancel V3 (no dishes) and add A4.
            compose.waitForText("10人")
            // The first 10人 match is V2's headcount.
            compose.click("10人")
            compose.onNodeWithText("人数").performTextReplacement("12")
            compose.click("保存")
            compose.waitForText("已改为 12 人")
            // The second 取消 node is V3's.
            compose.click("取消", 1)
            compose.waitForText("已取消 V3")
            compose.click("加桌")
            compose.click("A4")
            compose.click("确定")
            compose.waitForText("已加桌")
            app.backend.read {
                // Tables keep their order: V2 active at 12, V3 cancelled, A4 added and active.
                assertEquals(listOf(12 to "active", 10 to "cancelled", 10 to "active"), event.tables.map { it.headcount to it.status })
                // The headcount change reaches V2's order as its guest count.
                assertEquals(12, orders.first { it.id == event.tables[0].orderId }.guestCount)
                // Cancelling V3 cancels its order as well.
                assertEquals("cancelled", orders.first { it.id == event.tables[1].orderId }.status)
                // Adding A4 opened an order on it.
                assertTrue(openOrderOf("t-a4") != null)
            }
            // A started table opens its order as the stand-in holds it, and 加菜 lands on that order.
            val order = app.backend.read { orders.first { it.id == event.tables[0].orderId } }
            compose.click("V2 · 主桌区")
            // The order page shows the order number the backend holds for V2.
            compose.waitForText("单号 ${order.orderNo}")
            compose.onNodeWithText("12 人").assertExists()
            compose.click("酸梅汤")
            compose.waitForText("购物车（1 件）")
            compose.click("加菜")
            compose.waitForText("已下单（1 件）")
            // The dish lands on V2's existing order, not on a new one.
            assertEquals(listOf("酸梅汤"), app.backend.read { order.items.map { it.name } })
        }

    }

    class FloorStrip : BanquetCase(banquetRule(prepare = {
        it.startedEvent(dishes = 0).apply {
            status = "draft"
            // Each table's order is removed from the backend and the link cleared, so no table has
            // been started.
            tables.forEach { t -> t.status = "pending"; it.orders.removeAll { o -> o.id == t.orderId }; t.orderId = "" }
        }
    })) {
        @Test
        fun floorStripStartsADraftEventAndAnEmptyOneCloses() {
            // A live reference, so its status can be checked after the UI acts.
            val draft = app.backend.read { banquet.events.single() }
            compose.waitForText("王府婚宴")
            compose.waitForText("待开席")
            // The strip's 开席 label is laid out zero-high in the card, so a touch would hit the card: use its click action.
            compose.onAllNodesWithText("开席")[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("已开席")
            // The strip's click started the draft.
            assertEquals("active", app.backend.read { draft.status })
            compose.click("宴会厅")
            compose.waitForText("王府婚宴")
            compose.click("王府婚宴")
            // With no dishes on any table, the event offers 关闭空宴会.
            compose.waitForText("关闭空宴会")
            compose.click("关闭空宴会")
            compose.waitForText("空宴会已关闭")
            assertEquals("closed", app.backend.read { draft.status })
        }
    }

    /**
     * Started with no dishes, so only the shared dish shows up.
     */
    class Dishes : BanquetCase(banquetRule(prepare = { it.startedEvent(dishes = 0) })) {
        @Test
        fun sharedDishGoesToEveryStartedTable() {
            app.openHall()
            compose.waitForText("王府婚宴")
            compose.click("王府婚宴")
            compose.waitForText("共享加菜")
            compose.click("共享加菜")
            compose.onNodeWithText("菜名").performTextInput("长寿面")
            compose.onNodeWithText("单价（元）").performTextInput("18")
            // Replaced because the field already holds a value.
            compose.onNodeWithText("每桌份数").performTextReplacement("2")
            compose.click("加菜")
            // Both started tables, V2 and V3, receive it.
            compose.waitForText("已为 2 桌加菜")
            val lines = app.backend.read { banquet.events.single().tables.map { t -> orders.first { it.id == t.orderId }.items.map { it.name to it.quantity * it.unitPriceCents } } }
            // 18 yuan at 2 portions gives 3,600 cents on each of the two tables.
            assertEquals(List(2) { listOf("长寿面" to 3600L) }, lines)
        }
    }

    /**
     * Deposit of 10,000 cents (¥100.00) with ¥36.00 of dishes on V2.
     */
    class Checkout : BanquetCase(banquetRule(prepare = { it.startedEvent(dishes = 2, depositCents = 10_000) })) {
        @Test
        fun cashWithConcessionAndDepositThenRetryTheFailedRefund() {
            app.openEventCheckout()
            // A ¥6 concession takes 3,600 cents down to 3,000.
            compose.onNodeWithText("优惠（元）").performTextReplacement("6")
            compose.click("抵扣订金（可用 ¥100.00）")
            // The deposit covers the 3,000 left, so nothing is due.
            compose.waitForText("应收 ¥0.00")
            compose.click("现金收款")
            // The 7,000 cents of deposit not used are refunded: ¥70.00.
            compose.waitForText("结账成功，实收 ¥0.00，退订金 ¥70.00")
            val event = app.backend.read { banquet.events.single() }
            app.backend.read {
                assertEquals(listOf("settled", "failed"), listOf(event.status, event.depositRefundStatus))
                // 3,000 cents applied plus 7,000 refunded makes up the 10,000 deposit.
                assertEquals(listOf(3000L, 7000L), listOf(event.depositAppliedCents, event.depositRefundCents))
                assertTrue(event.tables.all { t -> orders.first { it.id == t.orderId }.status == "closed" })
            }
            compose.click("宴会历史")
            compose.waitForText("订金退款失败 ¥70.00")
            // A retry with the gateway still down is reported as failing again.
            compose.click("重试退款")
            compose.waitForText("订金退款仍未成功，请稍后再试")
            app.backend.read { banquet.gatewayUp = true }
            compose.click("重试退款")
            compose.waitForText("已重新发起订金退款")
            // After the gateway comes up, the retried refund is recorded as success.
            assertEquals("success", app.backend.read { event.depositRefundStatus })
        }

        @Test
        fun scanPayStaysUnpaidUntilTheGatewayAnswers() {
            app.openEventCheckout()
            compose.onNodeWithText("付款码").performTextInput("134567890123456789")
            compose.click("扫码收款")
            // With the gateway down, the backend answers not paid and the event stays active.
            compose.waitForText("扫码收款失败：用户未支付，请让顾客确认付款后重试")
            assertEquals("active", app.backend.read { banquet.events.single().status })
            app.backend.read { banquet.gatewayUp = true }
            compose.click("扫码收款")
            // The same button once the gateway is up takes the full ¥36.00.
            compose.waitForText("扫码收款成功，实收 ¥36.00")
            app.backend.read {
                val event = banquet.events.single()
                assertEquals("settled", event.status)
                // The scan payment is recorded on V2's order as wechat.
                assertEquals("wechat", orders.first { it.id == event.tables[0].orderId }.payType)
            }
        }
    }

    /** The whole-event checkout's member, balance and invoice title. */
    class MemberCheckout : BanquetCase(banquetRule(prepare = { it.startedEvent(dishes = 2) })) {
        @Test
        fun memberFoundByLastFourDigitsPaysPartFromTheBalance() {
            app.openEventCheckout()
            // Three digits are refused before any search.
            compose.onNodeWithText("手机尾号").performTextInput("678")
            compose.click("查找")
            compose.waitForText("请输入手机号后四位")
            compose.onNodeWithText("手机尾号").performTextReplacement("5678")
            compose.click("查找")
            compose.click("李娜 139****5678")
            // The member's ¥30.00 balance is less than the ¥36.00 due.
            compose.waitForText("结账会员 李娜 · 余额 ¥30.00")
            compose.click("会员余额")
            // The balance covers 3,000 cents, and the other 600 is taken in cash.
            compose.waitForText("余额支付 ¥30.00 · 另收现金 ¥6.00")
            compose.click("余额收款")
            compose.waitForText("结账成功，实收 ¥36.00")
            app.backend.read {
                // mb-2's balance is used down to zero.
                assertEquals(0L, checkout.members.first { it.id == "mb-2" }.balanceCents)
                assertEquals("mb-2", banquet.events.single().memberId)
            }
            compose.click("宴会历史")
            compose.waitForText("实收 ¥36.00 · 会员 李娜", substring = true)
        }

        @Test
        fun invoiceTitleEnteredAtCheckoutIsRegisteredForTheEvent() {
            app.openEventCheckout()
            // 单位 picks a company title, recorded as titleType company.
            compose.click("单位")
            compose.onNodeWithText("抬头").performTextInput("深圳市前海云帆科技有限公司")
            compose.onNodeWithText("税号").performTextInput("91440300MA5FXK2Q7B")
            compose.click("现金收款")
            // A cash checkout also registers the invoice details entered.
            compose.waitForText("结账成功，实收 ¥36.00，已登记开票信息")
            val invoice = app.backend.read { banquet.events.single().invoices.single() }
            assertEquals(listOf("company", "深圳市前海云帆科技有限公司", "91440300MA5FXK2Q7B"), listOf(invoice.titleType, invoice.title, invoice.taxNo))
        }
    }

    /**
     * The event already carries member mb-1 before checkout opens.
     */
    class PreviewMember : BanquetCase(banquetRule(prepare = { it.startedEvent(dishes = 2).memberId = "mb-1" })) {
        @Test
        fun thePreviewsMemberIsChosenWhenTheDialogOpens() {
            app.openEventCheckout()
            // The dialog opens with that member selected, shown by its id.
            compose.waitForText("结账会员 mb-1")
        }
    }

    /**
     * A settled event with 3,600 cents gross and paid.
     */
    class History : BanquetCase(banquetRule(prepare = {
        it.startedEvent(dishes = 2).apply { status = "settled"; grossCents = 3600; paidCents = 3600 }
    })) {
        @Test
        fun billsPrintAndAnInvoiceIsRegisteredIssuedAndVoided() {
            app.openHall()
            compose.click("宴会历史")
            compose.waitForText("实收 ¥36.00", substring = true)
            compose.click("汇总账单")
            compose.waitForText("汇总账单已发送到打印机")
            compose.click("明细账单")
            compose.waitForText("明细账单已发送到打印机")
            // Each print button sends one job of its kind, in click order.
            assertEquals(listOf("banquet_bill_summary", "banquet_bill_detail"), app.backend.read { printJobs.map { it.kind } })
            // The detail bill lists V2's dish with its quantity.
            assertTrue(app.backend.read { printJobs.last().content.contains("扬州炒饭 x2") })
            compose.click("开票")
            compose.onNodeWithText("抬头").performTextInput("张三")
            compose.click("登记")
            compose.waitForText("已登记开票信息")
            val invoice = app.backend.read { banquet.events.single().invoices.single() }
            // A newly registered invoice reads 待开票.
            compose.waitForText("发票 ${invoice.id} · 待开票")
            compose.click("开具")
            compose.waitForText("发票已开具")
            compose.waitForText("发票 ${invoice.id} · 已开票")
            // Once issued, the invoice no longer offers 开具.
            compose.onNodeWithText("开具").assertDoesNotExist()
            compose.click("作废")
            compose.waitForText("发票已作废")
            compose.waitForText("发票 ${invoice.id} · 已作废")
            compose.onNodeWithText("作废").assertDoesNotExist()
            // Voiding is recorded as status void.
            assertEquals("void", app.backend.read { banquet.events.single().invoices.single().status })
        }
    }
    /**
     * Settled, with a 500-cent deposit refund that succeeded.
     */
    class Orders : BanquetCase(banquetRule(prepare = {
        it.startedEvent(dishes = 2).apply { status = "settled"; grossCents = 3600; paidCents = 3600; depositRefundCents = 500; depositRefundStatus = "success" }
    })) {
        @Test
        fun banquetOrdersModeListsEndedEventsAndOpensTheirDetailAndHistory() {
            compose.waitForText("全部 9")
            compose.click("订单")
            compose.waitForText("宴席订单")
            compose.click("宴席订单")
            compose.waitForText("王府婚宴")
            compose.onNodeWithText("应收 ¥36.00 · 已收 ¥36.00").assertExists() // the refund succeeded: nothing due back
            compose.click("汇总账单")
            compose.waitForText("汇总账单已发送到打印机")
            compose.click("确定")
            // The list's summary button sends one summary job.
            assertEquals(listOf("banquet_bill_summary"), app.backend.read { printJobs.map { it.kind } })
            compose.click("王府婚宴")
            compose.waitForText("宴会订单详情")
            compose.waitForText("已结束")
            // A failed fetch of a table's lines leaves the tables listed, and expanding again retries.
            app.backend.reachable = false
            compose.click("查看明细")
            compose.waitForText("网络连接失败，请检查网络或服务器地址")
            // Reachable again, so expanding the table a second time loads its lines.
            app.backend.reachable = true
            compose.click("查看明细")
            compose.waitForText("扬州炒饭 × 2")
            // 返回 leaves the detail for the list.
            compose.onNodeWithText("返回").performClick()
            compose.click("宴会历史")
            compose.waitForText("实收 ¥36.00", substring = true)
        }
    }
}
