/*
 * Checks the rules behind the orders list and the order detail as pure functions over DTOs. It
 * covers status text and tone, refund eligibility and the refund form's amount checks, which lines
 * can be returned and which money rows appear. It also covers which invoice actions each invoice
 * state offers. Most cases start from one paid WeChat order, change a few fields with copy, and
 * map the result through toUi.
 */
package cn.obnetix.merchant

import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.OrderDetailDto
import cn.obnetix.merchant.data.OrderItemDto
import cn.obnetix.merchant.ui.invoice.InvoiceAction
import cn.obnetix.merchant.ui.invoice.InvoiceSectionUiState
import cn.obnetix.merchant.ui.orders.OrderTone
import cn.obnetix.merchant.ui.orders.RefundUiState
import cn.obnetix.merchant.ui.orders.moneyRows
import cn.obnetix.merchant.ui.orders.orderStatusDisplay
import cn.obnetix.merchant.ui.orders.toUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the orders jobs rest on. */
class OrdersRulesTest {
    /**
     * A closed, fully paid order of ¥120.00, that is 12000 cents, with a transaction id; the later
     * cases vary it.
     */
    private val paidWechat = OrderDetailDto(
        id = "o-9", orderNo = "NO9", status = "closed", payStatus = "success", payType = "wechat",
        transactionId = "wx9", totalAmount = 120.0, payAmountCents = 12000, payableAmount = 120.0, paidAmount = 120.0,
        items = listOf(OrderItemDto(id = "i-1", itemName = "小龙虾", quantity = 1, unitPrice = 88.0, totalPrice = 88.0)),
    )

    @Test
    fun statusDisplay() {
        // The text depends on all three inputs. A requested checkout shows 待结账 only while payment
        // is pending, and a closed order that was never paid gets its own label.
        fun text(status: String, pay: String, requested: Boolean = false) = orderStatusDisplay(status, pay, requested).text
        assertEquals("已取消", text("canceled", "success"))
        assertEquals("待结账", text("settling", "pending"))
        assertEquals("待结账", text("dining", "pending", requested = true))
        assertEquals("就餐中", text("dining", "success", requested = true))
        assertEquals("已完成", text("closed", "success"))
        assertEquals("已关闭（未收款）", text("closed", "pending"))
        assertEquals(OrderTone.Done, orderStatusDisplay("closed", "success", false).tone)
        assertEquals("已完成", paidWechat.toUi().statusText)
    }

    @Test
    fun refundLimits() {
        val order = paidWechat.copy(refundedAmountCents = 2000).toUi()
        // The refundable amount is the paid 12000 cents minus the 2000 already refunded.
        assertEquals(10000, order.refundableCents)
        assertTrue(order.canRefund)
        // a cash leg (no transaction id, not all from the balance) is refunded offline
        val cash = paidWechat.copy(payType = "cash", transactionId = "").toUi()
        assertFalse(cash.canRefund)
        assertEquals("含现金收款，请线下退款", cash.refundBlockedHint)
        // A refund already pending, or a payment that is not yet successful, also blocks refunds.
        assertFalse(paidWechat.copy(refundStatus = "pending").toUi().canRefund)
        assertFalse(paidWechat.copy(payStatus = "pending").toUi().canRefund)
        val form = RefundUiState(refundableCents = 10000)
        // The amount is typed in yuan. 100 equals the 10000-cent limit and passes, while 100.01 is
        // over it, 0 is refused, and three decimal places are refused. A reason over 200
        // characters or a finished form blocks submit.
        assertTrue(form.copy(amountText = "100").canSubmit)
        assertFalse(form.copy(amountText = "100.01").amountValid)
        assertFalse(form.copy(amountText = "0").amountValid)
        assertFalse(form.copy(amountText = "1.234").amountValid)
        assertFalse(form.copy(amountText = "50", reason = "x".repeat(201)).canSubmit)
        assertFalse(form.copy(amountText = "50", finished = true).canSubmit)
    }

    @Test
    fun returnQuantities() {
        val dining = paidWechat.copy(
            status = "dining", payStatus = "pending",
            items = listOf(
                OrderItemDto(id = "i-1", itemName = "羊肉串", quantity = 8, returnedQuantity = 2, unitPrice = 6.0, totalPrice = 48.0),
                OrderItemDto(id = "i-2", itemName = "啤酒", quantity = 0, returnedQuantity = 6, unitPrice = 8.0),
            ),
        ).toUi()
        // A dining, unpaid order allows returns. A line with quantity 0 is not returnable, and
        // remaining is the current quantity 8, not 8 less the 2 already returned.
        assertTrue(dining.canReturn)
        assertEquals(listOf("i-1"), dining.returnableItems.map { it.id })
        assertEquals(8, dining.returnableItems.single().remaining)
        // The closed base order allows no returns.
        assertFalse(paidWechat.toUi().canReturn)
        // With no discount or round-off, only the total and payable rows show, both at 12000
        // cents.
        assertEquals(listOf("合计" to 12000L, "应付" to 12000L), moneyRows(paidWechat.toUi()).map { it.label to it.cents })
        // A discount and a round-off switch the rows to 应收, a discount row naming the scheme and
        // its rate, 抹零 and 实收; discountRateBp 900 is shown as 9折.
        val settled = paidWechat.copy(roundOffAmount = 0.5, paidAmount = 119.5, discountAmount = 12.0, discountName = "会员", discountRateBp = 900).toUi()
        assertEquals(
            listOf("应收", "折扣（会员 9折）", "抹零", "实收"),
            moneyRows(settled).map { it.label },
        )
    }

    @Test
    fun invoiceStatus() {
        val none = InvoiceSectionUiState(orderId = "o-9", loaded = true)
        // Creating an invoice needs the section loaded and no invoice on record.
        assertTrue(none.canCreate)
        assertFalse(none.copy(loaded = false).canCreate)
        val pending = none.copy(invoice = InvoiceDto(id = "inv-1", status = "pending"))
        assertTrue(pending.canIssue && pending.canVoid)
        assertFalse(pending.canPrint || pending.canCreate || pending.canReissue)
        val issued = none.copy(invoice = InvoiceDto(id = "inv-1", status = "issued"))
        assertTrue(issued.canPrint && issued.canVoid)
        // While a print is in progress, print is not offered again.
        assertFalse(issued.copy(action = InvoiceAction.Print).canPrint)
        val void = none.copy(invoice = InvoiceDto(id = "inv-1", status = "void"))
        // A voided invoice can be reissued, but it can no longer be voided or issued.
        assertTrue(void.canReissue)
        assertFalse(void.canVoid || void.canIssue)
        assertNull(none.action)
    }
}
