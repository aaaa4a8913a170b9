/*
 * Checks the pure reservation rules without any UI. ReservationStatus turns a stored status into
 * the effective one and decides which actions and deposit steps a reservation allows.
 * validateReservationDraft checks a create-form draft against a set of free table ids and a fixed
 * today. Each form case starts from the valid draft and changes one or a few fields with copy, so
 * every assertion isolates the field it names.
 */
package cn.obnetix.merchant

import cn.obnetix.merchant.data.ReservationDepositDto
import cn.obnetix.merchant.data.ReservationDishInput
import cn.obnetix.merchant.ui.reservation.ReservationDraft
import cn.obnetix.merchant.ui.reservation.ReservationField
import cn.obnetix.merchant.ui.reservation.ReservationStatus
import cn.obnetix.merchant.ui.reservation.validateReservationDraft
import java.time.Instant
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The status rules the reservation screens rest on, and the create form's checks. */
class ReservationRulesTest {
    /**
     * Fixed so the date rule never depends on the real clock; the valid draft's date is the day
     * after it.
     */
    private val today = LocalDate.of(2026, 7, 1)
    /**
     * Passes every check with the default free set, because its only table, t-v1, is in that set.
     */
    private val valid = ReservationDraft(
        date = "2026-07-02", session = "dinner", contactName = "赵先生", contactPhone = "13500005555",
        arrivalTime = "18:30", headcount = 10, tableIds = setOf("t-v1"),
    )

    /**
     * free defaults to both V tables; narrowing it to t-v2 alone is how a test makes the draft's
     * t-v1 count as taken.
     */
    private fun check(draft: ReservationDraft, free: Set<String> = setOf("t-v1", "t-v2")) =
        validateReservationDraft(draft, free, today)

    @Test
    fun aPendingHoldThatLapsedShowsAsExpired() {
        val now = Instant.parse("2026-07-01T10:00:00Z")
        // A hold ending at 17:59:59 in +08:00 is 09:59:59 UTC, one second before now, so it has
        // lapsed; the next hold ends one second after now and stays pending.
        assertEquals("expired", ReservationStatus.effectiveStatus("pending", "2026-07-01T17:59:59+08:00", now))
        assertEquals("pending", ReservationStatus.effectiveStatus("pending", "2026-07-01T18:00:01+08:00", now))
        // A pending reservation with no hold time never expires, and a confirmed one keeps its
        // status even with a hold long past.
        assertEquals("pending", ReservationStatus.effectiveStatus("pending", null, now))
        assertEquals("confirmed", ReservationStatus.effectiveStatus("confirmed", "2026-06-01T00:00:00Z", now))
    }

    @Test
    fun actionsFollowTheEffectiveStatus() {
        assertTrue(ReservationStatus.canConfirm("requested") && ReservationStatus.canReject("requested"))
        assertTrue(ReservationStatus.canConfirm("pending") && !ReservationStatus.canReject("pending"))
        // A lapsed pending hold, shown as expired, offers neither confirm nor cancel.
        assertFalse(ReservationStatus.canConfirm("expired") || ReservationStatus.canCancel("expired"))
        assertTrue(ReservationStatus.canSeat("confirmed", 1))
        // A second argument of 0 refuses seating even when confirmed, and a pending reservation is
        // refused even with 1.
        assertFalse(ReservationStatus.canSeat("confirmed", 0) || ReservationStatus.canSeat("pending", 1))
        assertTrue(ReservationStatus.canComplete("seated") && !ReservationStatus.canNoShow("seated"))
        assertTrue(ReservationStatus.canChangeTables("confirmed", "none"))
        // Changing tables is allowed with no deposit but refused once the deposit status is paid.
        assertFalse(ReservationStatus.canChangeTables("confirmed", "paid"))
        assertTrue(ReservationStatus.cancelNeedsDepositAction("paid") && !ReservationStatus.cancelNeedsDepositAction("pending"))
    }

    @Test
    fun depositsAreCollectedOnlyWhilePendingAndRefundedOnlyWhenPaid() {
        assertTrue(ReservationStatus.canCollectDeposit("pending", 50000, "pending"))
        assertFalse(ReservationStatus.canCollectDeposit("pending", 50000, "paid"))
        assertFalse(ReservationStatus.canCollectDeposit("confirmed", 50000, "pending"))
        // A paid deposit with only 4000 of its 10000 cents refunded still allows a refund, while a
        // fully refunded one does not.
        assertTrue(ReservationStatus.canRefund(listOf(ReservationDepositDto(amountCents = 10000, status = "paid", refundedCents = 4000))))
        assertFalse(ReservationStatus.canRefund(listOf(ReservationDepositDto(amountCents = 10000, status = "refunded", refundedCents = 10000))))
    }

    @Test
    fun theFormRefusesAMissingContactAndNoTable() {
        assertTrue(check(valid).isValid)
        // A name of spaces only counts as missing, like the empty phone, and one check reports all
        // three errors together.
        val empty = check(valid.copy(contactName = "  ", contactPhone = "", tableIds = emptySet()))
        assertFalse(empty.isValid)
        assertEquals("请填写联系人", empty.errorFor(ReservationField.ContactName))
        assertEquals("请填写联系电话", empty.errorFor(ReservationField.ContactPhone))
        assertEquals("请至少选择一个桌台", empty.errorFor(ReservationField.Tables))
        // t-v1 is left out of the free set, so the selected table counts as already taken.
        assertEquals("有桌台已被占用，请刷新占用图后重选", check(valid, free = setOf("t-v2")).errorFor(ReservationField.Tables))
        // One day before today is refused.
        assertEquals("日期不能早于今天", check(valid.copy(date = "2026-06-30")).errorFor(ReservationField.Date))
        // A one-digit hour fails the HH:mm pattern.
        assertEquals("到店时间格式应为 HH:mm", check(valid.copy(arrivalTime = "9:30")).errorFor(ReservationField.ArrivalTime))
    }

    @Test
    fun theDepositIsCappedByThePreOrderedDishes() {
        val dishes = listOf(ReservationDishInput(menuItemId = "m-5", itemName = "小龙虾", priceCents = 8800, qty = 2))
        // Yuan text becomes cents: 50 gives 5000.
        assertEquals(5000L, check(valid.copy(depositText = "50")).depositCents)
        // Two dishes at 8800 cents make 17600 cents, ¥176.00, so 200 is over the cap, while
        // exactly 176 is accepted because the cap is inclusive.
        val capped = check(valid.copy(dishes = dishes, depositText = "200"))
        assertEquals("订金不能超过 ¥176.00", capped.errorFor(ReservationField.Deposit))
        assertNull(check(valid.copy(dishes = dishes, depositText = "176")).errorFor(ReservationField.Deposit))
        // Three decimal places are refused.
        assertEquals("订金金额格式不正确（最多两位小数）", check(valid.copy(depositText = "1.234")).errorFor(ReservationField.Deposit))
    }
}
