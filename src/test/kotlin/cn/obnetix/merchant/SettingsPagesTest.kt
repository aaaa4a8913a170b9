/*
 * Walks the settings page and its sub-pages from login, checking both the text on screen and the
 * backend state, which is read under synchronized on that state. openSettings runs first in every
 * test: it logs in, waits for the floor and opens settings. The expected messages come from view
 * model constants and the tutorial section list, so the tests follow those texts when they change.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import cn.obnetix.merchant.data.StartupResult
import cn.obnetix.merchant.ui.config.profile.ProfileViewModel
import cn.obnetix.merchant.ui.settings.SettingsViewModel
import cn.obnetix.merchant.ui.tutorial.MerchantTutorialSections
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The settings page and its sub-pages, from MainActivity's start against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class SettingsPagesTest {
    private val app = AppRule()
    private val compose = app.compose
    /**
     * A getter, so each use reads the backend's current state object.
     */
    private val state get() = app.backend.state

    @get:Rule
    val rules: RuleChain = app.chain

    /** Logs in, waits for the floor and takes the rail to settings. */
    private fun openSettings(account: String, password: String) {
        app.login(account, password)
        // Waits for the floor to load before the rail is tapped, and the profile entry shows that
        // settings has opened.
        compose.waitForText("全部区域")
        compose.onNodeWithText("设置").performClick()
        compose.waitForText("个人资料")
    }

    /**
     * Scrolls first, so entries below the visible part of the page can be clicked.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Finds an editable field by its label text and replaces its content.
     */
    private fun type(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    private fun back() = compose.onNodeWithContentDescription("返回").performClick()

    @Test
    fun ownerRenamesBindsTestPrintsAndReRegistersTheTerminal() {
        openSettings("owner", "owner123")
        compose.waitForText("收银台1")
        // The terminal's default name shows before renaming, and renaming changes the single
        // registered terminal.
        type("收银端名称", "前台一号")
        tap("保存")
        compose.waitForText(SettingsViewModel.NAME_SAVED_MESSAGE)
        // The old id is kept to show that re-registering creates a new terminal.
        val oldId = synchronized(state) { state.terminals.single().also { assertEquals("前台一号", it.name) }.id }

        tap("选择打印机")
        compose.onNodeWithText("前台小票机").performClick()
        compose.waitForText(SettingsViewModel.PRINTER_BOUND_MESSAGE)
        compose.waitForText("当前：前台小票机")
        assertEquals("p-1", synchronized(state) { state.terminals.single().receiptPrinterId })

        tap("测试打印")
        compose.waitForText(SettingsViewModel.TEST_PRINT_SENT_MESSAGE)
        // Exactly one print job exists: a test print on p-1.
        synchronized(state) { assertEquals(listOf("p-1/test"), state.printJobs.map { "${it.printerId}/${it.kind}" }) }

        tap("选择打印机")
        // Unbinding stores an empty printer id.
        compose.onNodeWithText("不绑定（结账票回落到门店级打印机）").performClick()
        compose.waitForText(SettingsViewModel.PRINTER_UNBOUND_MESSAGE)
        assertEquals("", synchronized(state) { state.terminals.single().receiptPrinterId })

        tap("删除并重新注册")
        compose.onNodeWithText("确认删除并重新注册").performClick()
        compose.waitForText(SettingsViewModel.TERMINAL_DELETED_MESSAGE)
        compose.waitForText("收银台1")
        synchronized(state) {
            val fresh = state.terminals.single()
            // The new terminal has a new id but the default name again.
            assertNotEquals(oldId, fresh.id)
            assertEquals("收银台1", fresh.name)
        }
    }

    @Test
    fun logoutFromSettingsClearsTheStoredLogin() {
        openSettings("owner", "owner123")
        tap("退出登录")
        compose.waitForText("登录")
        compose.onNodeWithText("账号").assertExists()
        assertNull(app.app.tokenStore.readToken())
        // What the next cold start does: no stored token, so the login page again.
        assertEquals(StartupResult.NeedsLogin, runBlocking { app.app.sessionController.restore() })
    }

    @Test
    fun profileShowsTheAccountAndChangesNicknameAndPassword() {
        openSettings("owner", "owner123")
        tap("个人资料")
        listOf("王老板", "owner", "店主", "老街烧烤（科技园店）").forEach { compose.waitForText(it) }

        // Saving an unchanged nickname is refused.
        tap("保存")
        compose.waitForText(ProfileViewModel.NAME_UNCHANGED)
        // One character over NAME_MAX_RUNES.
        type("昵称", "一".repeat(ProfileViewModel.NAME_MAX_RUNES + 1))
        tap("保存")
        compose.waitForText(ProfileViewModel.NAME_TOO_LONG)
        type("昵称", "王总")
        tap("保存")
        compose.waitForText(ProfileViewModel.NAME_SAVED)
        assertEquals("王总", synchronized(state) { state.accounts.first { it.username == "owner" }.nickname })

        tap("修改密码")
        // Three characters are too short, then a mismatch is refused, and finally matching
        // six-character passwords are accepted.
        type("新密码", "abc")
        type("确认新密码", "abc")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitForText(ProfileViewModel.PASSWORD_TOO_SHORT)
        type("新密码", "abcdef")
        type("确认新密码", "abcdeg")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitForText(ProfileViewModel.PASSWORD_MISMATCH)
        type("确认新密码", "abcdef")
        compose.onNodeWithText("确认修改").performClick()
        compose.waitForText(ProfileViewModel.PASSWORD_CHANGED_MESSAGE)
        // Changing the password removes the stored token, and logging in with the new password
        // reaches the floor.
        assertNull(app.app.tokenStore.readToken())

        app.login("owner", "abcdef")
        compose.waitForText("全部区域")
    }

    @Test
    fun shopInfoShowsTheStandInsShop() {
        openSettings("owner", "owner123")
        tap("店铺信息")
        listOf("老街烧烤（科技园店）", "0755-86668888", "深圳市南山区科技园南路 88 号", "10:00 - 02:00", "04:00", "营业中", "每位 ¥2.00")
            .forEach { compose.waitForText(it) }
    }

    @Test
    fun staffSeesTheShiftAndHandsOverInTwoSteps() {
        openSettings("staff", "staff123")
        tap("交班")
        compose.waitForText("当前班次")
        // The shift summary shows two orders totalling ¥188.00, the sum of the ¥68.00 and ¥120.00
        // shown with it.
        listOf("小李", "本班汇总", "¥188.00（2 单）", "¥68.00", "¥120.00").forEach { compose.waitForText(it) }

        // The first tap only asks for confirmation, and the shift stays open until 确认交班 is
        // pressed.
        tap("交班")
        compose.waitForText("交班确认")
        assertNull(synchronized(state) { state.shifts.single().endedAt })
        compose.onNodeWithText("确认交班").performClick()
        compose.waitForText("交班成功")
        // After the handover, the same total shows as the previous shift's summary.
        listOf("交班时间", "上一班汇总", "¥188.00（2 单）").forEach { compose.waitForText(it) }
        assertNotNull(synchronized(state) { state.shifts.single().endedAt })
    }

    @Test
    fun subscriptionShowsPlanExpiryAndStateAsReported() {
        openSettings("owner", "owner123")
        tap("订阅")
        // With the seeded expiry, the subscription state reads as normal.
        listOf("年付", state.subscriptionExpiry.toString(), "正常").forEach { compose.waitForText(it) }

        back()
        // Changed from the settings page without the lock; reopening loads the new expiry three
        // days out, which reads as expiring soon.
        state.subscriptionExpiry = state.today().plusDays(3)
        tap("订阅")
        listOf(state.subscriptionExpiry.toString(), "即将到期").forEach { compose.waitForText(it) }
    }

    @Test
    fun tutorialShowsEverySectionAndBackReturnsToSettings() {
        openSettings("owner", "owner123")
        tap("使用教程")
        MerchantTutorialSections.forEach { section ->
            compose.waitForText("${section.icon} ${section.title}")
            // The rendered steps are numbered from 1.
            section.steps.forEachIndexed { i, step -> assertTrue(compose.hasText("${i + 1}. $step")) }
        }
        back()
        compose.waitForText("个人资料")
        // The first step's text is gone once the test is back on settings.
        assertFalse(compose.hasText("1. ${MerchantTutorialSections[0].steps[0]}"))
    }

    @Test
    fun railGoesFromFloorToSettingsAndBack() {
        openSettings("owner", "owner123")
        listOf("当前用户：王老板", "角色：店主").forEach { compose.waitForText(it) }
        // The owner has no handover entry, unlike the staff account.
        assertFalse("owners have no shift entry", compose.hasText("交班"))
        compose.onNodeWithText("桌位").performClick()
        compose.waitForText("全部区域")
        assertFalse(compose.hasText("个人资料"))
    }
}
