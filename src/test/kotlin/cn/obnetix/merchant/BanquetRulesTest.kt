/*
 * Checks the banquet rules at two levels. Rules calls the settlement and form checks directly,
 * with no app running. StaffAndLicence starts the full app logged in as a staff account with the
 * banquet edition paid for a year, and checks that the hall screen hides the owner's controls. It
 * then calls BanquetHallRepository on the app's own repository to have the backend refuse an
 * owner-only create and, once the edition has lapsed, a listing. Both refusals come back as
 * messages through ErrorMapper, and the hall list is left as it started.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.ui.banquethall.MAX_TABLE_HEADCOUNT
import cn.obnetix.merchant.ui.banquethall.eventFormError
import cn.obnetix.merchant.ui.banquethall.headcountError
import cn.obnetix.merchant.ui.banquethall.settlementAmounts
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The rules the banquet jobs rest on: settlement math, headcount bounds, owner-only actions and the edition licence. */
@RunWith(Enclosed::class)
class BanquetRulesTest {
    /**
     * Plain functions only, with no Robolectric runner or app rule, so these run as ordinary JUnit
     * tests.
     */
    class Rules {
        @Test
        fun settlementTakesConcessionThenDepositAndNeverGoesNegative() {
            // (deposit applied, payable)
            assertEquals(0L to 8500L, settlementAmounts(10_000, 1_500, 20_000, applyDeposit = false))
            // Worked through: 10,000 less the 1,500 concession leaves 8,500; with applyDeposit the
            // 20,000 deposit covers all of it, so 8,500 is applied and 0 is payable.
            assertEquals(8500L to 0L, settlementAmounts(10_000, 1_500, 20_000, applyDeposit = true))
            // A 2,000 deposit, smaller than the 8,500 left, is applied in full, leaving 6,500
            // payable.
            assertEquals(2000L to 6500L, settlementAmounts(10_000, 1_500, 2_000, applyDeposit = true))
            // A 12,000 concession on a 10,000 total brings the amount to zero rather than below
            // it, so none of the 5,000 deposit is applied.
            assertEquals(0L to 0L, settlementAmounts(10_000, 12_000, 5_000, applyDeposit = true))
        }

        @Test
        fun headcountAndEventFormBounds() {
            // One guest is the lower bound.
            assertNull(headcountError("1"))
            // The upper bound is accepted with spaces round it, so surrounding spaces are expected
            // to be ignored.
            assertNull(headcountError(" $MAX_TABLE_HEADCOUNT "))
            // Zero, one over the bound, an empty string and a non-numeric string each give some
            // error; only that it is non-null is checked.
            listOf("0", "${MAX_TABLE_HEADCOUNT + 1}", "", "12a").forEach { assertFalse(headcountError(it) == null) }
            // LocalDate.toString gives the yyyy-MM-dd form the date check accepts.
            val today = LocalDate.now().toString()
            // A valid form gives null; each of the next four lines breaks one field of it and
            // expects that field's message.
            assertNull(eventFormError("婚宴", today, "10", setOf("t-v2")))
            assertEquals("请填写宴会名称", eventFormError(" ", today, "10", setOf("t-v2")))
            assertEquals("日期格式应为 yyyy-MM-dd", eventFormError("婚宴", "12/20", "10", setOf("t-v2")))
            assertEquals("人数须在 1–$MAX_TABLE_HEADCOUNT 之间", eventFormError("婚宴", today, "0", setOf("t-v2")))
            assertEquals("请至少选择一桌", eventFormError("婚宴", today, "10", emptySet()))
        }
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = "w1280dp-h800dp-land")
    class StaffAndLicence {
        /**
         * A stored staff login, with the banquet edition set paid a year ahead before the activity
         * starts.
         */
        private val app = AppRule(storedLogin = "staff/staff123", prepare = { it.state.banquetExpiry = LocalDate.now().plusYears(1) })
        private val compose = app.compose

        @get:Rule
        val rules: RuleChain = app.chain

        @Test
        fun staffSeesTheHallReadOnlyAndTheStandInRefusesOwnerActionsAndALapsedEdition() {
            compose.waitForText("宴会厅") // the pill follows the edition status, which can land after the floor
            compose.onNodeWithText("宴会厅").performClick()
            compose.waitForText("牡丹厅")
            listOf("新建宴会厅", "新增区域", "开办活动", "餐饮桌位").forEach { assertFalse(compose.hasText(it)) }
            // Built on the app's own repository, so calls go straight to the backend with the
            // staff session, without the UI.
            val repository = BanquetHallRepository(app.app.repository)
            assertEquals("仅店主可操作", runBlocking { ErrorMapper.messageOf(repository.createHall("芙蓉厅")) })
            // Lapsing the edition mid-test means the next call is refused on the licence, since
            // listing halls worked for this staff account.
            app.backend.state.banquetExpiry = LocalDate.now().minusDays(1)
            assertEquals("宴席版未开通或已到期", runBlocking { ErrorMapper.messageOf(repository.listHalls()) })
            // The refused create added nothing: only the starting hall remains.
            assertEquals(listOf("牡丹厅"), app.backend.state.banquet.halls.map { it.name })
        }
    }
}

