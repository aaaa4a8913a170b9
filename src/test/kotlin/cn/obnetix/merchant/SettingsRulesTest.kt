/*
 * Checks the rules the settings pages use, with no UI: the order of the password checks, how a
 * subscription state comes from a status DTO measured against a fixed today, and who sees the
 * shift entry. The subscription cases go through stateOf, so each expected state reads as an
 * offset from that day.
 */
package cn.obnetix.merchant

import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.SubscriptionState
import cn.obnetix.merchant.data.SubscriptionStatusDto
import cn.obnetix.merchant.data.toSubscriptionStatus
import cn.obnetix.merchant.ui.config.profile.ProfileViewModel.Companion.NEW_PASSWORD_REQUIRED
import cn.obnetix.merchant.ui.config.profile.ProfileViewModel.Companion.PASSWORD_MISMATCH
import cn.obnetix.merchant.ui.config.profile.ProfileViewModel.Companion.PASSWORD_TOO_LONG
import cn.obnetix.merchant.ui.config.profile.ProfileViewModel.Companion.PASSWORD_TOO_SHORT
import cn.obnetix.merchant.ui.config.profile.ProfileViewModel.Companion.validatePassword
import cn.obnetix.merchant.ui.config.shift.shiftEntryVisible
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the settings pages rest on. */
class SettingsRulesTest {
    /**
     * Pinned so the expiry offsets below don't move with the clock.
     */
    private val today = LocalDate.of(2025, 6, 10)

    /**
     * With the default status the expiry alone decides: the first expiry case gives EXPIRED even
     * though the status says active.
     */
    private fun stateOf(expiry: String, status: String = "active") =
        SubscriptionStatusDto(expiryDate = expiry, status = status).toSubscriptionStatus(today).state

    @Test
    fun passwordChecksInOrder() {
        // An empty new password is reported ahead of its mismatch with x, so emptiness is checked
        // first.
        assertEquals(NEW_PASSWORD_REQUIRED, validatePassword("", "x"))
        assertEquals(PASSWORD_TOO_SHORT, validatePassword("abcde", "abcde"))
        // 73 characters are refused and 72 accepted, so the upper bound is 72; 5 refused and 6
        // accepted put the lower one at 6.
        assertEquals(PASSWORD_TOO_LONG, validatePassword("a".repeat(73), "a".repeat(73)))
        assertEquals(PASSWORD_MISMATCH, validatePassword("abcdef", "abcdeg"))
        assertNull(validatePassword("abcdef", "abcdef"))
        assertNull(validatePassword("a".repeat(72), "a".repeat(72)))
    }

    @Test
    fun subscriptionStateFromExpiryWhenStatusIsNotAToken() {
        // Yesterday is EXPIRED; today through seven days on is EXPIRING; eight days on is ACTIVE.
        assertEquals(SubscriptionState.EXPIRED, stateOf("2025-06-09"))
        assertEquals(SubscriptionState.EXPIRING, stateOf("2025-06-10"))
        assertEquals(SubscriptionState.EXPIRING, stateOf("2025-06-17"))
        assertEquals(SubscriptionState.ACTIVE, stateOf("2025-06-18"))
        // An empty or unparseable expiry falls back to ACTIVE.
        assertEquals(SubscriptionState.ACTIVE, stateOf(""))
        assertEquals(SubscriptionState.ACTIVE, stateOf("soon"))
    }

    @Test
    fun subscriptionStatusTokensWinAndFieldsFallBack() {
        // The status token is trimmed, matched regardless of case, and wins over a far-off expiry.
        assertEquals(SubscriptionState.EXPIRED, stateOf("2030-01-01", " Expired "))
        assertEquals(SubscriptionState.EXPIRING, stateOf("2030-01-01", "expiring"))
        assertEquals(SubscriptionState.NONE, stateOf("2030-01-01", "none"))
        // plan and endDate stand in for the missing fields: the timestamp keeps only its date
        // part, two days from today, which gives EXPIRING.
        val status = SubscriptionStatusDto(plan = "yearly", endDate = "2025-06-12T00:00:00+08:00").toSubscriptionStatus(today)
        assertEquals("年付", status.planName)
        assertEquals("2025-06-12", status.expiryDate)
        assertEquals(SubscriptionState.EXPIRING, status.state)
    }

    @Test
    fun shiftEntryOnlyForStaff() {
        fun session(role: String) = Session("t", "u", "n", role, "tn")
        assertTrue(shiftEntryVisible(session(Session.ROLE_STAFF)))
        assertFalse(shiftEntryVisible(session(Session.ROLE_OWNER)))
        assertFalse(shiftEntryVisible(session(Session.ROLE_WAITER)))
        // No session hides the entry too.
        assertFalse(shiftEntryVisible(null))
    }
}
