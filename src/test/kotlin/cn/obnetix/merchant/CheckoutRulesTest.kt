/*
 * Checks the checkout and invoice rules without any screen: CheckoutUiState's derived amounts and
 * gates, roundedPaidCents, handleScannerKey feeding a ScannerBuffer, and validateInvoiceForm.
 * Every state case starts from one loaded order and changes a few fields with copy(), so each
 * assertion turns on just the fields it names. The scanner test passes explicit millisecond stamps
 * instead of reading a clock, so key timing is fixed and repeatable.
 */
package cn.obnetix.merchant

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.ui.input.key.KeyEvent
import cn.obnetix.merchant.ui.checkout.CheckoutPayMethod
import cn.obnetix.merchant.ui.checkout.CheckoutRoundMode
import cn.obnetix.merchant.ui.checkout.CheckoutUiState
import cn.obnetix.merchant.ui.checkout.ScannerBuffer
import cn.obnetix.merchant.ui.checkout.handleScannerKey
import cn.obnetix.merchant.ui.checkout.roundedPaidCents
import cn.obnetix.merchant.ui.invoice.InvoiceField
import cn.obnetix.merchant.ui.invoice.InvoiceFormInput
import cn.obnetix.merchant.ui.invoice.InvoiceTitleType
import cn.obnetix.merchant.ui.invoice.validateInvoiceForm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rounding and change, the checkout gates, the scanner and the invoice form's checks. */
@RunWith(RobolectricTestRunner::class)
class CheckoutRulesTest {
    /**
     * Base state: a pending order with 12,345 cents payable, already loaded. Every case below
     * derives from it, so this payable drives the rounding, change and balance numbers.
     */
    private val loaded = CheckoutUiState(payStatus = "pending", payableCents = 12_345L, loading = false)

    @Test
    fun roundingTruncatesByModeAndChangeFollowsTheDueAmount() {
        // Rounding truncates rather than rounds: YUAN drops the 45 cents to give 12,300, and TEN
        // drops ¥3.45 to give 12,000.
        assertEquals(12_345L, roundedPaidCents(12_345L, CheckoutRoundMode.NONE))
        assertEquals(12_300L, roundedPaidCents(12_345L, CheckoutRoundMode.YUAN))
        assertEquals(12_000L, roundedPaidCents(12_345L, CheckoutRoundMode.TEN))
        // 950 cents truncated to tens of yuan is zero, and a zero payable stays zero; both come
        // back null rather than 0.
        assertNull(roundedPaidCents(950L, CheckoutRoundMode.TEN))
        assertNull(roundedPaidCents(0L, CheckoutRoundMode.NONE))

        // Cash digits are whole yuan, so "200" is 20,000 cents. YUAN rounding takes 45 cents off,
        // leaving 12,300 due, and change is 20,000 − 12,300 = 7,700.
        val cash = loaded.copy(payMethod = CheckoutPayMethod.CASH, roundMode = CheckoutRoundMode.YUAN, cashDigits = "200")
        assertEquals(45L, cash.roundOffCents)
        assertEquals(12_300L, cash.dueCents)
        assertEquals(7_700L, cash.changeCents)
        assertTrue(cash.canCheckout)
        // 短款：100 元不够 123 元，不能收款。
        val short = cash.copy(cashDigits = "100")
        // 10,000 − 12,300 gives −2,300: change goes negative instead of stopping at zero.
        assertEquals(-2_300L, short.changeCents)
        assertFalse(short.canCheckout)
    }

    @Test
    fun balanceIsCappedAtTheRoundedTotalAndOnlyCountsWhileUsable() {
        // The deduction is the smaller of the available balance and the rounded total. 5,000 of
        // 12,345 leaves 7,345 due; with 50,000 available the deduction stops at 12,345.
        val member = loaded.copy(
            payMethod = CheckoutPayMethod.MEMBER, memberId = "mb-1", memberAccountLoaded = true,
            memberAvailableCents = 5_000L, useBalance = true,
        )
        assertEquals(5_000L, member.balanceDeductionCents)
        assertEquals(7_345L, member.dueCents)
        assertEquals(12_345L, member.copy(memberAvailableCents = 50_000L).balanceDeductionCents)
        // 会员请求进行中：余额不可用，抵扣归零，结账也关着。
        val busy = member.copy(memberBusy = true)
        assertEquals(0L, busy.balanceDeductionCents)
        assertFalse(busy.canCheckout)
    }

    @Test
    fun gatesFollowPayMethodOrderStateAndMember() {
        // With its default pay method, the loaded order allows scanning but not checkout. Scanning
        // then closes when the status is success, while a submit runs, or when nothing is payable.
        assertTrue(loaded.canScan)
        assertFalse(loaded.canCheckout)
        assertFalse(loaded.copy(payStatus = "success").canScan)
        assertFalse(loaded.copy(submitting = true).canScan)
        assertFalse(loaded.copy(payableCents = 0L).canScan)
        // Member payment needs an attached member and no discount request running. Once paidCents
        // reaches the payable, the order counts as success and both checkout and editing lock.
        val member = loaded.copy(payMethod = CheckoutPayMethod.MEMBER)
        assertFalse(member.canCheckout)
        assertTrue(member.copy(memberId = "mb-1").canCheckout)
        assertFalse(member.copy(memberId = "mb-1", discountBusy = true).canCheckout)
        val paid = member.copy(memberId = "mb-1", paidCents = 12_345L)
        assertTrue(paid.success)
        assertFalse(paid.canCheckout)
        assertFalse(paid.canEditInputs)
    }

    @Test
    fun scannerKeysJoinFastKeysIntoACodeAndDropSlowTyping() {
        // Wraps an Android ACTION_DOWN event in Compose's KeyEvent, the type handleScannerKey
        // takes.
        fun key(code: Int) = KeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, code))
        val codes = mutableListOf<String>()
        val buffer = ScannerBuffer()
        val digits = listOf(NativeKeyEvent.KEYCODE_1, NativeKeyEvent.KEYCODE_3, NativeKeyEvent.KEYCODE_4, NativeKeyEvent.KEYCODE_5)
        // Digits 10 ms apart (stamps 1,000 to 1,030) are buffered but not consumed, so each call
        // returns false. The Enter at 1,040 returns true and emits the whole code once.
        digits.forEachIndexed { i, code -> assertFalse(handleScannerKey(key(code), buffer, true, { codes += it }, 1_000L + i * 10)) }
        assertTrue(handleScannerKey(key(NativeKeyEvent.KEYCODE_ENTER), buffer, true, { codes += it }, 1_040L))
        assertEquals(listOf("1345"), codes)
        // 人手输入（键间隔过长）不成码；关闭时不吃按键。
        digits.forEachIndexed { i, code -> handleScannerKey(key(code), buffer, true, { codes += it }, 5_000L + i * 200) }
        assertFalse(handleScannerKey(key(NativeKeyEvent.KEYCODE_ENTER), buffer, true, { codes += it }, 5_610L))
        assertFalse(handleScannerKey(key(NativeKeyEvent.KEYCODE_1), buffer, false, { codes += it }, 6_000L))
        assertEquals(listOf("1345"), codes)
    }

    @Test
    fun invoiceFormRefusesAnEmptyTitleABadTaxNumberAndTooMuch() {
        // 88.00 against 8,800 cents paid is within the limit, so only the empty title fails.
        val empty = validateInvoiceForm(InvoiceFormInput(amountText = "88.00"), paidCents = 8_800L)
        assertFalse(empty.isValid)
        assertEquals("请填写发票抬头", empty.errorFor(InvoiceField.Title))

        // A company title needs a tax number of 15 to 20 characters: five fails and 18 passes. The
        // amount text "88" parses to 8,800 cents.
        val company = InvoiceFormInput(InvoiceTitleType.Company, title = "深圳市前海云帆科技有限公司", taxNo = "12345", amountText = "88")
        assertEquals("公司税号必须为 15-20 位", validateInvoiceForm(company, 8_800L).errorFor(InvoiceField.TaxNo))
        assertTrue(validateInvoiceForm(company.copy(taxNo = "91440300MA5FXK2Q7B"), 8_800L).isValid)
        assertEquals(8_800L, validateInvoiceForm(company.copy(taxNo = "91440300MA5FXK2Q7B"), 8_800L).amountCents)
        // 个人抬头不要求税号；金额不能超过实收，未收款不能开票。
        val personal = InvoiceFormInput(title = "张伟", amountText = "88.01")
        assertEquals("开票金额不能超过订单实收金额 ¥88.00", validateInvoiceForm(personal, 8_800L).errorFor(InvoiceField.Amount))
        assertEquals("该订单未收款，不能开票", validateInvoiceForm(personal, 0L).errorFor(InvoiceField.Amount))
    }
}
