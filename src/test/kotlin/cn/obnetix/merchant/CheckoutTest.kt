/*
 * Drives the checkout sheet and the invoice form end to end through MainActivity against the stub
 * MerchantBackend, then reads the backend state to confirm what the app sent. Each test logs in,
 * opens a table's order screen and its checkout sheet through openCheckout, then taps dialog nodes
 * by their text with tap. tap waits for each node to be present and enabled before clicking.
 * Backend reads, and the one write, go through read under the lock on the backend state.
 */
package cn.obnetix.merchant

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyPress
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.MerchantBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the block on the backend state while holding its monitor, so the test's reads and its one
 * write (scanPayPaid) don't interleave with other code that synchronizes on the same object. The
 * block's result is returned.
 */
private fun <T> MerchantBackend.read(block: BackendState.() -> T): T = synchronized(state) { state.block() }

/** A node inside a dialog (the checkout sheet or the invoice form), not the order screen under it. */
private fun ComposeTestRule.inDialog(text: String, substring: Boolean = false, extra: SemanticsMatcher? = null): SemanticsNodeInteraction {
    // Requiring a dialog ancestor stops the same text on the order screen underneath from
    // matching. The merged tree is used, so a label merged into its clickable parent is found as
    // that parent.
    val matcher = textIs(text, substring = substring) and hasAnyAncestor(isDialog())
    return onNode(if (extra != null) matcher and extra else matcher, useUnmergedTree = false)
}

private fun ComposeTestRule.tap(text: String, substring: Boolean = false) {
    // The extra hasClickAction narrows the match to the clickable node, so a plain label with the
    // same text isn't picked.
    val node = inDialog(text, substring, hasClickAction())
    // Waits up to 15 s for the node to exist and lack the Disabled property. runCatching turns a
    // node that isn't there yet into false, so the wait keeps polling instead of failing.
    waitUntil(15_000) {
        runCatching { SemanticsProperties.Disabled !in node.fetchSemanticsNode().config }.getOrDefault(false)
    }
    // Scrolling fails for a node outside a scroll container; that failure is ignored and the click
    // still happens.
    runCatching { node.performScrollTo() }
    node.performClick()
}

/**
 * Waits only for presence, not enablement, so it suits status text and amounts rather than
 * buttons.
 */
private fun ComposeTestRule.waitInDialog(text: String, substring: Boolean = false) =
    waitUntil(15_000) { onAllNodes(textIs(text, substring = substring) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }

/** Login → floor → the table's order screen → 结账: the checkout sheet with the amount due loaded. */
private fun AppRule.openCheckout(table: String, payable: String) {
    login("owner", "owner123")
    compose.waitForText(table)
    // The table's name can match more than once on the floor; the first match is clicked.
    compose.onAllNodesWithText(table)[0].performClick()
    val checkout = compose.onNode(textIs("结账") and hasClickAction())
    // Waits for 结账 to be enabled before clicking, since a click on a disabled node does nothing.
    compose.waitUntil(15_000) {
        runCatching { SemanticsProperties.Disabled !in checkout.fetchSemanticsNode().config }.getOrDefault(false)
    }
    checkout.performClick()
    // The payable text appearing inside the dialog is the signal that the sheet has its amount
    // due.
    compose.waitInDialog(payable)
}

/** Checkout and the invoice form, each from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CheckoutTest {
    /**
     * Each test gets a fresh AppRule, and its chain is the JUnit rule, so the app is set up and
     * torn down around every test.
     */
    private val app = AppRule()
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    @Test
    fun cashWithRoundingQuickAmountsAndChangeFreesTheTable() {
        // Rounding to ten yuan takes ¥156.00 to ¥150.00 (¥6.00 off). The ¥100 quick amount is then
        // ¥50 short, so the confirm button must carry Disabled until ¥200 is chosen.
        app.openCheckout("A2", "¥156.00")
        compose.tap("现金")
        compose.tap("抹到十元")
        compose.waitInDialog("已抹 ¥6.00")
        compose.tap("¥100.00")
        compose.waitInDialog("现金不足，还差 ¥50.00")
        assertTrue(SemanticsProperties.Disabled in compose.inDialog("确认收款 ¥150.00", extra = hasClickAction()).fetchSemanticsNode().config)
        compose.tap("¥200.00")
        compose.waitInDialog("找零")
        compose.tap("确认收款 ¥150.00")
        compose.waitInDialog("收款成功")
        compose.waitInDialog("结账票已打印（前台小票机）")
        // On the backend, the order is closed as cash for the rounded 15,000 cents, table t-a2 has
        // no open order, and a receipt print job contains the order number.
        app.backend.read {
            val order = orders.first { it.id == "o-1" }
            assertEquals("closed", order.status)
            assertEquals("cash", order.payType)
            assertEquals(15_000L, order.paidCents)
            assertNull(openOrderOf("t-a2"))
            assertTrue(printJobs.any { it.kind == "receipt" && it.content.contains(order.orderNo) })
        }
        compose.tap("完成")
        // After 完成 the sheet is gone and the floor shows A2 without its old total.
        compose.waitUntil(15_000) { !compose.hasText("¥156.00") && compose.hasText("A2") }
    }

    @Test
    fun memberLookupAttachDetachAndPayFromBalance() {
        app.openCheckout("A5", "¥212.00")
        // The member keypad's digits are separate buttons inside the dialog, tapped one by one
        // before the lookup.
        compose.tap("会员")
        "1234".forEach { compose.tap(it.toString()) }
        compose.tap("查询会员")
        compose.waitInDialog("张伟 138****1234")
        compose.tap("挂到订单")
        compose.waitInDialog("可用余额 ¥500.00")
        // Attaching writes the member id to the order at once; detaching sets it back to an empty
        // string, not null.
        assertEquals("mb-1", app.backend.read { orders.first { it.id == "o-2" }.memberId })
        compose.tap("解除会员")
        compose.waitInDialog("查询会员")
        assertEquals("", app.backend.read { orders.first { it.id == "o-2" }.memberId })
        "1234".forEach { compose.tap(it.toString()) }
        // The member is attached again so the balance payment runs against an attached member.
        compose.tap("查询会员")
        compose.tap("挂到订单")
        compose.waitInDialog("可用余额 ¥500.00")
        // 会员区的「使用余额」在打印开关之前。
        compose.onAllNodes(isToggleable() and hasAnyAncestor(isDialog()))[0].performScrollTo().performClick()
        // The ¥500.00 balance covers the whole ¥212.00, so ¥0.00 is left to collect.
        compose.tap("确认收款 ¥0.00")
        compose.waitInDialog("余额支付")
        app.backend.read {
            // 50,000 − 21,200 = 28,800 cents remain after the balance pays the full total.
            assertEquals(50_000L - 21_200L, checkout.members.first { it.id == "mb-1" }.balanceCents)
            assertEquals("balance", orders.first { it.id == "o-2" }.payType)
        }
    }

    @Test
    fun discountSchemeChangesThePayableAndComesOff() {
        app.openCheckout("V1", "¥280.00")
        // A 10%-off scheme: ¥280.00 × 0.9 = ¥252.00, so ¥28.00 comes off. The order records scheme
        // ds-1, and cancelling the discount sets it back to empty.
        compose.tap("9折")
        compose.waitInDialog("¥252.00")
        compose.waitInDialog("已让利 ¥28.00")
        assertEquals("ds-1", app.backend.read { orders.first { it.id == "o-3" }.discountSchemeId })
        compose.tap("取消折扣")
        compose.waitInDialog("¥280.00")
        assertEquals("", app.backend.read { orders.first { it.id == "o-3" }.discountSchemeId })
    }

    @Test
    fun scanPayFailsWhileTheGatewayIsUnpaidThenTheCameraCodePays() {
        app.openCheckout("A2", "¥156.00")
        compose.tap("抹到十元")
        compose.waitInDialog("已抹 ¥6.00")
        // 扫码枪：一串快速按键 + 回车。
        val sheet = compose.inDialog("扫码", extra = hasClickAction())
        // KEYCODE_0 to KEYCODE_9 are consecutive, so adding each digit to KEYCODE_0 gives its key.
        // The 18 digits and then Enter are sent to a node inside the sheet.
        val keys = "134567890123456789".map { NativeKeyEvent.KEYCODE_0 + (it - '0') } + NativeKeyEvent.KEYCODE_ENTER
        keys.forEach { code -> sheet.performKeyPress(KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, code))) }
        // The stub's scan gateway reports unpaid, so the sheet shows the refusal text; the two
        // reads below check the order.
        compose.waitInDialog("扫码支付未开通", substring = true)
        assertTrue(app.backend.read { orders.first { it.id == "o-1" }.isOpen })
        assertEquals(0L, app.backend.read { orders.first { it.id == "o-1" }.roundOffCents }) // the refusal changed nothing

        // Flipped under the lock so the next scan payment succeeds.
        app.backend.read { checkout.scanPayPaid = true }
        compose.tap("摄像头扫码")
        // Robolectric records the scanner activity launch instead of running it. The test waits
        // for that pending request, then answers it with RESULT_OK and the same code in
        // SCAN_RESULT.
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(15_000) { shadow.peekNextStartedActivityForResult() != null }
        val started = shadow.nextStartedActivityForResult
        // The result is delivered on the UI thread, where activity results normally arrive.
        compose.runOnUiThread {
            shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", "134567890123456789"))
        }
        compose.waitInDialog("收款成功")
        // The camera payment is recorded as wechat for 15,000 cents, so the ten-yuan rounding
        // still applied to it.
        app.backend.read {
            val order = orders.first { it.id == "o-1" }
            assertEquals("wechat", order.payType)
            assertEquals(15_000L, order.wechatPaidCents)
        }
    }

    @Test
    fun checkoutWithUnorderedDishesOrdersThemFirst() {
        app.login("owner", "owner123")
        compose.waitForText("A2")
        compose.onAllNodesWithText("A2")[0].performClick()
        // Tapping a dish on the order screen stages it as unordered; 结账 then asks whether to order
        // it first.
        val dish = compose.onNode(textIs("烤韭菜") and hasClickAction())
        compose.waitUntil(15_000) { runCatching { dish.fetchSemanticsNode() }.isSuccess }
        dish.performClick()
        compose.waitForText("未下单暂存（1 件）")
        compose.onNode(textIs("结账") and hasClickAction()).performClick()
        compose.waitForText("还有 1 件菜品未下单，是否先下单再结账？")
        compose.onNode(textIs("先下单再结账") and hasClickAction()).performClick()
        // Ordering first raises the total from ¥156.00 to ¥161.00, so the staged dish adds 500
        // cents to the sheet's payable.
        compose.waitInDialog("¥161.00")
        assertEquals(16_100L, app.backend.read { openOrderOf("t-a2")!!.totalCents })
        compose.tap("现金")
        compose.tap("¥200.00")
        compose.tap("确认收款 ¥161.00")
        compose.waitInDialog("收款成功")
        assertEquals(16_100L, app.backend.read { orders.first { it.id == "o-1" }.paidCents })
    }

    @Test
    fun invoiceFormChecksThenAMemberProfileFillsItAndItIsIssuedAndPrinted() {
        // The full ¥156.00 is paid in cash first; the invoice form is opened from the success
        // view.
        app.openCheckout("A2", "¥156.00")
        compose.tap("现金")
        compose.tap("¥200.00")
        compose.tap("确认收款 ¥156.00")
        compose.waitInDialog("收款成功")
        compose.tap("开发票")
        compose.waitInDialog("登记开票信息并打印", substring = true)
        // Submitting with nothing filled shows the title error. A company title with a three-digit
        // tax number then fails the 15-20 rule, and no invoice reaches the backend.
        compose.tap("开票")
        compose.waitInDialog("请填写发票抬头")
        compose.tap("公司")
        compose.inDialog("发票抬头", extra = hasSetTextAction()).performTextInput("云帆")
        compose.inDialog("税号（必填）", extra = hasSetTextAction()).performTextInput("123")
        compose.tap("开票")
        compose.waitInDialog("公司税号必须为 15-20 位")
        assertTrue(app.backend.read { checkout.invoices.isEmpty() })

        // Looking up a member by the last four phone digits offers their saved titles. Picking the
        // default replaces the typed title and tax number.
        compose.tap("会员查询")
        compose.inDialog("手机号后四位", extra = hasSetTextAction()).performTextInput("1234")
        compose.tap("查询")
        compose.tap("张伟 138****1234")
        compose.tap("深圳市前海云帆科技有限公司（默认）")
        compose.waitInDialog("深圳市前海云帆科技有限公司")
        compose.tap("开票")
        compose.waitInDialog("已开票，发票信息单已打印（前台小票机）")
        // Exactly one invoice exists, issued, with the profile's tax number and 15,600 cents. That
        // amount is the order's paid amount, since none was typed. An invoice print job carries
        // the title.
        app.backend.read {
            val invoice = checkout.invoices.single()
            assertEquals("issued", invoice.status)
            assertEquals("91440300MA5FXK2Q7B", invoice.taxNo)
            assertEquals(15_600L, invoice.amountCents)
            assertTrue(printJobs.any { it.kind == "invoice" && it.content.contains("深圳市前海云帆科技有限公司") })
        }
    }
}
