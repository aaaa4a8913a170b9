/*
 * Drives the reservation screens end to end under Robolectric at a landscape tablet size. Each
 * test logs in through AppRule, then reaches the day overview with openReservations or a detail
 * page with openDetail. Most tests also read or change the backend's reservation state directly,
 * inside synchronized on that state object, and check both what the screen shows and what the
 * backend stored. holdTables wraps the mock server's dispatcher so that table reloads wait on a
 * latch, letting a test inspect the screen after seating and before the table data arrives. Status
 * checks poll with waitUntil because the requests finish off the test thread.
 */
package cn.obnetix.merchant

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cn.obnetix.merchant.stubs.MerchantBackend
import cn.obnetix.merchant.stubs.Reservation
import cn.obnetix.merchant.stubs.ReservationDeposit
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Reservations (预订, banquet edition set enabled by the test), each job from MainActivity's start:
 * login → the rail's 宴席 → the banquet home's 预订 card (the only entry the code has) → the day overview.
 * Seed: r-1 陈女士 requested (mini-program), r-2 王先生 confirmed on V2 with two dishes, r-3 李女士 pending
 * on V3 with ¥500.00 deposit unpaid; all today, lunch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class ReservationTest {
    /**
     * Setting banquetExpiry a year ahead before the app starts turns on the banquet edition these
     * screens need.
     */
    private val app = AppRule(prepare = { it.state.banquetExpiry = LocalDate.now().plusYears(1) })
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    /**
     * Reads without a lock, so callers wrap each use in synchronized on the backend state.
     */
    private val reservations get() = app.backend.state.reservations.reservations

    /**
     * first throws if no reservation has the id, which fails the test.
     */
    private fun reservation(id: String) = synchronized(app.backend.state) { reservations.first { it.id == id } }

    /** State a test sets before opening the screens. */
    private fun edit(id: String, change: MerchantBackend.(Reservation) -> Unit) =
        synchronized(app.backend.state) { app.backend.change(reservations.first { it.id == id }) }

    /**
     * onFloor runs after the floor has loaded and before the banquet entry is opened, so a test
     * can prepare floor state first; each wait keeps the next click from landing before the screen
     * has switched.
     */
    private fun openReservations(onFloor: () -> Unit = {}) {
        app.login("owner", "owner123")
        // Waits for the floor to show its all-tables count of 9 before anything is tapped.
        compose.waitForText("全部 9")
        onFloor()
        compose.waitForText("宴席")
        compose.onNodeWithText("宴席").performClick()
        compose.waitForText("桌台占用 · 新建预订 · 订金收款")
        compose.onNodeWithText("预订").performClick()
        // The confirmed seed reservation's contact name appears only once the day list has loaded.
        compose.waitForText("王先生")
    }

    private fun openDetail(contact: String, onFloor: () -> Unit = {}) {
        openReservations(onFloor)
        compose.onNodeWithText(contact).performClick()
        compose.waitForText("预订详情")
        // The detail title repeats the contact name, which tells the detail apart from the row
        // still in the list.
        compose.waitForText("$contact 的预订")
    }

    /**
     * Picks the single clickable node among nodes with the same text, and fails if there are none
     * or several.
     */
    private fun ComposeTestRule.clickButton(text: String) =
        onAllNodesWithText(text).filterToOne(hasClickAction()).performClick()

    /** A status chip (the list rows and table cells carry the same words). */
    private fun ComposeTestRule.clickChip(text: String) = onAllNodesWithText(text).filterToOne(isSelectable()).performClick()

    @Test
    fun dayOverviewWithOccupancyStatusFilterAndRequestBanner() {
        openReservations()
        // One table is locked by a reservation and four are still bookable.
        compose.waitForText("锁台 1  可订 4 桌")
        listOf("空闲 3", "占位 1", "已确认 1", "就餐中 3").forEach { compose.onNodeWithText(it).assertExists() }
        listOf("陈女士", "李女士", "V2", "V3").forEach { compose.onNodeWithText(it).assertExists() }
        // The banner filters the list to requests, so the confirmed reservation's row disappears
        // while the requested one stays.
        compose.onNodeWithText("有 1 条预订申请待处理").performClick()
        compose.waitUntil(15_000) { !compose.hasText("王先生") }
        compose.onNodeWithText("陈女士").assertExists()
        // The confirmed chip leaves only r-2's row, hiding both the requested and the pending
        // reservation.
        compose.clickChip("已确认")
        compose.waitForText("王先生")
        compose.onNodeWithText("陈女士").assertDoesNotExist()
        compose.onNodeWithText("李女士").assertDoesNotExist()
        compose.clickChip("全部")
        // The first 晚市 match switches to the dinner session, and every seed reservation is at
        // lunch, so the day shows as empty.
        compose.onAllNodesWithText("晚市")[0].performClick()
        compose.waitForText("这一天还没有预订")
    }

    @Test
    fun createChecksTheFormThenSavesAPendingReservation() {
        openReservations()
        compose.onNodeWithText("新建预订").performClick()
        compose.waitForText("保存预订")
        // Saving the untouched form shows the field errors, and the backend still holds only the
        // three seeded reservations.
        compose.onNodeWithText("保存预订").performClick()
        compose.waitForText("请填写联系人")
        compose.onNodeWithText("请至少选择一个桌台").assertExists()
        assertEquals(3, synchronized(app.backend.state) { reservations.size })
        compose.onNodeWithText("联系人").performTextInput("赵先生")
        compose.onNodeWithText("联系电话").performTextInput("13500005555")
        // The table chips load after the form opens, so the test waits for A1 before tapping it.
        compose.waitForText("A1")
        compose.onNodeWithText("A1").performClick()
        compose.onNodeWithText("+ 添加菜品").performScrollTo().performClick()
        compose.waitForText("选择预点菜品")
        compose.onNodeWithText("搜索菜品名").performTextInput("小龙虾")
        compose.onNodeWithText("加入").performClick()
        compose.onNodeWithText("完成").performClick()
        // Replaces the field's current text instead of appending to it.
        compose.onNodeWithText("订金（元）").performTextReplacement("50")
        // Looks a member up by part of the phone number; the match has to be tapped before the
        // member is linked.
        compose.onNodeWithText("会员手机号").performTextInput("1234")
        compose.onNodeWithText("搜索").performClick()
        compose.waitForText("张伟")
        compose.onNodeWithText("张伟").performClick()
        compose.waitForText("已关联会员")
        compose.onNodeWithText("保存预订").performClick()
        compose.waitForText("预订详情")
        compose.waitForText("预订已创建")
        compose.waitForText("13800001234") // the detail's 会员 row
        // The new reservation is appended last: the 50 yuan deposit is stored as 5000 cents and
        // the one dish keeps its name.
        val created = synchronized(app.backend.state) { reservations.last() }
        assertEquals("赵先生", created.contactName)
        assertEquals(listOf("t-a1"), created.tableIds)
        assertEquals("pending", created.status)
        assertEquals(5000L, created.depositCents)
        assertEquals("小龙虾", created.dishes.single().name)
    }

    @Test
    fun confirmARequestThenAPendingOne() {
        openDetail("陈女士")
        // Confirming a request asks for its tables, and picking A4 assigns t-a4.
        compose.onNodeWithText("确认申请").performClick()
        compose.waitForText("确认预订申请")
        compose.waitForText("A4")
        compose.onNodeWithText("A4").performClick()
        compose.onNodeWithText("确认").performClick()
        compose.waitForText("预订已确认")
        assertEquals("confirmed", reservation("r-1").status)
        assertEquals(listOf("t-a4"), reservation("r-1").tableIds)
        // the clicks right after a dialog closes or opens go through the click action (a touch may be refused then)
        compose.onNodeWithContentDescription("返回").tap()
        // Waits both for the detail to close and for the list to show the pending reservation
        // before its row is tapped.
        compose.waitUntil(15_000) { !compose.hasText("陈女士 的预订") && compose.hasText("李女士") }
        compose.onNodeWithText("李女士").tap()
        compose.waitForText("李女士 的预订")
        // A pending reservation is confirmed with a plain confirmation and no table picker.
        compose.onNodeWithText("确认预订").performClick()
        compose.waitForText("确认")
        compose.onNodeWithText("确认").tap()
        // The status changes off the test thread, so the backend is polled instead of checked at
        // once.
        compose.waitUntil(15_000) { reservation("r-3").status == "confirmed" }
    }

    @Test
    fun rejectARequestWithAReason() {
        openDetail("陈女士")
        // Rejecting stores the typed reason on the reservation along with the rejected status.
        compose.onNodeWithText("拒绝").performClick()
        compose.onNodeWithText("拒绝原因").performTextInput("当日包间已满")
        compose.onNodeWithText("确认拒绝").performClick()
        compose.waitForText("已拒绝该预订申请")
        assertEquals("rejected", reservation("r-1").status)
        assertEquals("当日包间已满", reservation("r-1").rejectReason)
    }

    @Test
    fun cancelForfeitsAPaidDeposit() {
        // Gives r-3 a paid offline deposit of 50000 cents, so cancelling has to decide what
        // happens to it.
        edit("r-3") {
            it.deposits += ReservationDeposit("rdp-1", "RD1", 50000, "offline", "", state.now()).apply { status = "paid" }
            it.depositStatus = "paid"
        }
        openDetail("李女士")
        compose.onNodeWithText("取消预订").performClick()
        // Choosing forfeit instead of refund marks the single deposit as forfeited.
        compose.onNodeWithText("没收").performClick()
        compose.onNodeWithText("确认取消（没收订金）").performClick()
        compose.waitForText("预订已取消，订金已没收")
        assertEquals("cancelled", reservation("r-3").status)
        assertEquals("forfeited", reservation("r-3").deposits.single().status)
    }

    @Test
    fun changeTables() {
        openDetail("王先生")
        compose.onNodeWithText("改桌").performClick()
        compose.waitForText("改桌 / 改场次")
        compose.waitForText("A3")
        // Tapping V2 deselects the current table, so A3 ends up as the only table.
        compose.onNodeWithText("V2").performClick()
        compose.onNodeWithText("A3").performClick()
        compose.onNodeWithText("保存改桌").performClick()
        compose.waitForText("桌台已更新")
        assertEquals(listOf("t-a3"), reservation("r-2").tableIds)
    }

    /** Holds the stand-in's tables answers (GET table) until [release], as a slow network would: its dispatcher is wrapped. */
    private fun holdTables(release: CountDownLatch) {
        // The server field is private, so it is read by reflection, and the cast fails unless it
        // holds a MockWebServer.
        val server = MerchantBackend::class.java.getDeclaredField("server").apply { isAccessible = true }.get(app.backend) as MockWebServer
        // The original dispatcher is kept so every request still gets its usual answer after any
        // wait.
        val answer = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only GET requests whose last path segment is table wait; await gives up after 20
                // seconds even if the latch is never counted down, so a missing release slows the
                // test instead of hanging it.
                if (request.method == "GET" && request.requestUrl?.pathSegments?.last() == "table") release.await(20, TimeUnit.SECONDS)
                return answer.dispatch(request)
            }

            // peek is forwarded as well, so the wrapper answers exactly like the original
            // dispatcher.
            override fun peek() = answer.peek()
        }
    }

    @Test
    fun seatBringsThePreOrderedDishesIntoTheTablesOrder() {
        // A2's order was opened before, so its selection and order are live when the seat opens V2's.
        openDetail("王先生") {
            // Opening A2's order on the floor makes A2 the live selection that seating V2 has to
            // replace.
            compose.onNodeWithText("A2").performClick()
            compose.waitForText("单号 NO1001")
            compose.onNodeWithText("返回").performClick()
        }
        compose.onNodeWithText("落座开台").performClick()
        // The seat dialog offers to bring r-2's two pre-ordered dishes into the order.
        compose.onNodeWithText("带入预点菜品（2 道）").assertExists()
        val tablesLanded = CountDownLatch(1)
        // Installed after the detail has loaded, so only the table loads from the seat onward are
        // held back.
        holdTables(tablesLanded)
        compose.onNodeWithText("确认落座").performClick()
        compose.waitUntil(15_000) { reservation("r-2").status == "seated" }
        val order = synchronized(app.backend.state) { app.backend.state.openOrderOf("t-v2") }
        assertNotNull(order)
        // The dishes land on V2's open order with their quantities, and the reservation records
        // that order's number.
        assertEquals(listOf("小龙虾" to 2, "扬州炒饭" to 3), order!!.items.map { it.name to it.quantity })
        assertEquals(order.orderNo, reservation("r-2").orderNo)
        // while the tables answer is held back, the screen is V2's and a dish ordered there reaches V2's order
        compose.waitForText("桌台 V2")
        // Neither the old table nor the detail page may stay on screen while the table answer is
        // held.
        compose.onNodeWithText("桌台 A2").assertDoesNotExist()
        compose.onNodeWithText("预订详情").assertDoesNotExist()
        compose.waitForText("酸梅汤")
        compose.clickButton("酸梅汤")
        compose.waitForText("购物车（1 件）")
        compose.clickButton("下单")
        // order is the backend's own object, so it is re-read under the lock until the new dish
        // shows up in its items.
        compose.waitUntil(15_000) { synchronized(app.backend.state) { order.items.any { it.name == "酸梅汤" } } }
        // The dish must not reach A2's order.
        assertTrue(synchronized(app.backend.state) { app.backend.state.openOrderOf("t-a2")!!.items.none { it.name == "酸梅汤" } })
        // once the tables land, the table's order and its guests show, with the pre-ordered dishes
        tablesLanded.countDown()
        compose.waitForText("单号 ${order.orderNo}")
        compose.waitForText("8 人")
        // Six items: the two and three pre-ordered, plus the one just ordered.
        compose.waitForText("已下单（6 件）")
    }

    @Test
    fun noShowAndComplete() {
        // Seats r-2 first, so its detail offers the complete action.
        edit("r-2") { it.status = "seated" }
        openDetail("李女士")
        compose.onNodeWithText("爽约").performClick()
        compose.onNodeWithText("确认爽约").performClick()
        compose.waitForText("已标记爽约")
        // A no-show is stored as no_show.
        assertEquals("no_show", reservation("r-3").status)
        compose.onNodeWithContentDescription("返回").tap()
        compose.waitUntil(15_000) { !compose.hasText("李女士 的预订") && compose.hasText("王先生") }
        compose.onNodeWithText("王先生").tap()
        compose.waitForText("王先生 的预订")
        compose.onNodeWithText("完成").performClick()
        compose.waitForText("确认完成")
        compose.onNodeWithText("确认完成").tap()
        compose.waitForText("预订已完成")
        assertEquals("completed", reservation("r-2").status)
    }

    @Test
    fun collectADepositOfflineThenRefundIt() {
        openDetail("李女士")
        compose.onNodeWithText("收取订金").performScrollTo().performClick()
        // Registering an offline payment marks the deposit paid and moves r-3 from pending to
        // confirmed.
        compose.onNodeWithText("登记收款").performClick()
        compose.waitForText("已登记线下订金 ¥500.00")
        assertEquals("confirmed", reservation("r-3").status)
        assertEquals("paid", reservation("r-3").depositStatus)
        // Waits for the refund button once the detail shows the paid deposit.
        compose.waitForText("全额退款")
        compose.onNodeWithText("全额退款").performScrollTo().performClick()
        compose.waitForText("订金已全额退款 ¥500.00")
        assertEquals("refunded", reservation("r-3").deposits.single().status)
    }

    @Test
    fun depositByQrCodeStaysUnpaidUntilTheGatewayPays() {
        openDetail("李女士")
        compose.onNodeWithText("收取订金").performScrollTo().performClick()
        compose.onNodeWithText("扫码收款").performClick()
        compose.onNodeWithText("生成二维码").performClick()
        compose.waitForText("等待顾客支付…")
        // Creating the QR code records a deposit that is still pending, because nothing has been
        // paid yet.
        assertEquals("pending", reservation("r-3").deposits.single().status)
        // Marks the gateway payment as made in the backend's reservation state.
        app.backend.state.reservations.gatewayPaid = true
        // the QR is polled every 2 s on the main looper, whose clock only moves when the test moves it
        compose.waitUntil(30_000) {
            // Each check moves the main looper on by 500 ms, so the 2 s poll fires after about
            // four checks.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            compose.hasText("订金已支付 ¥500.00")
        }
        assertEquals("confirmed", reservation("r-3").status)
    }

    @Test
    fun confirmPreOrderedDishesOneByOne() {
        openDetail("王先生")
        // Progress starts at 0 of 2 dishes confirmed.
        compose.onNodeWithText("确认进度 0/2").performScrollTo()
        // At first there are two 确认 buttons, and the first one confirms dish 0.
        compose.onAllNodesWithText("确认")[0].performScrollTo().performClick()
        compose.waitForText("确认进度 1/2")
        assertNotNull(reservation("r-2").dishes[0].confirmedAt)
        // Only one 确认 button remains now, so the single-node lookup works.
        compose.onNodeWithText("确认").performScrollTo().performClick()
        compose.waitForText("确认进度 2/2")
    }

    @Test
    fun invitesCreateShareTextAndRevoke() {
        openDetail("王先生")
        compose.onNodeWithText("邀请函与好友").performClick()
        compose.waitForText("生成邀请函")
        compose.onNodeWithText("邀请函标题").performTextInput("王府家宴")
        compose.onNodeWithText("宴请人").performTextInput("王先生")
        compose.clickButton("生成邀请函")
        // The invite is saved even though its mini-program code failed, and the message points to
        // retrying from the list.
        compose.waitForText("邀请函已生成；小程序码暂不可用，可在列表里重试")
        compose.waitForText("复制邀请文案")
        compose.onNodeWithText("复制邀请文案").performScrollTo().performClick()
        compose.waitForText("已复制邀请文案")
        val clipboard = app.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Reads the text the copy action put on the system clipboard.
        val shared = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The shared text starts with the title in brackets, then the host line.
        assertTrue(shared, shared.startsWith("【王府家宴】\n宴请人：王先生"))
        compose.onNodeWithText("撤销").performScrollTo().performClick()
        compose.onNodeWithText("确认撤销").performClick()
        compose.waitForText("邀请函已撤销")
        compose.waitForText("已撤销")
        // Revoking keeps the invite and only changes its status.
        assertEquals("revoked", app.backend.state.reservations.invites.single().status)
    }

    @Test
    fun guestsAddSeatClearLinkAndDelete() {
        openDetail("王先生")
        compose.onNodeWithText("邀请函与好友").performClick()
        compose.waitForText("添加好友")
        compose.onNodeWithText("好友姓名").performTextInput("张三")
        compose.onNodeWithText("好友手机").performTextInput("13600000000")
        compose.onNodeWithText("V2").performClick()
        compose.clickButton("添加好友") // refused: a table needs a seat, and what was typed stays
        compose.waitForText("选择桌台后必须填写座位号")
        // The typed phone number is still in the form after the refusal.
        compose.onNodeWithText("13600000000").assertExists()
        compose.onNodeWithText("座位号").performTextInput("1")
        compose.clickButton("添加好友")
        compose.waitForText("已添加好友")
        compose.waitForText("V2 · 1 号位")
        compose.onNodeWithText("13600000000").assertDoesNotExist() // a good add clears the form
        val guest = synchronized(app.backend.state) { app.backend.state.reservations.guests.single() }
        // V2 is stored as t-v2 with seat label 1.
        assertEquals("t-v2" to "1", guest.tableId to guest.seatLabel)
        compose.onNodeWithText("清座").performClick()
        compose.waitForText("未排座")
        // guest is the stored object, so the cleared seat shows on it without reading it again.
        assertEquals(null to "", guest.tableId to guest.seatLabel)
        // the row's 排座 editor seats the guest again; its table chip starts at the reservation's first table
        compose.onNodeWithText("排座").performScrollTo().performClick()
        // Two 座位号 fields exist now, and the row editor's is the last one.
        compose.onAllNodesWithText("座位号").onLast().performTextInput("2")
        compose.onNodeWithText("保存座位").performScrollTo().performClick()
        compose.waitForText("V2 · 2 号位")
        assertEquals("t-v2" to "2", guest.tableId to guest.seatLabel)
        compose.onNodeWithText("链接").performClick()
        compose.waitForText("张三 的免登录链接")
        // The link carries the guest's token.
        compose.onNodeWithText("/pages/banquet/guest/index?token=${guest.token}").assertExists()
        compose.onNodeWithText("复制链接").performClick()
        compose.waitForText("已复制好友链接")
        compose.onNodeWithText("删除").performClick()
        compose.waitForText("已删除好友")
        assertTrue(app.backend.state.reservations.guests.isEmpty())
    }
}
