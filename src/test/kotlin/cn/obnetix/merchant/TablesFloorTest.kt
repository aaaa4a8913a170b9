/*
 * Drives the table floor screen through AppRule against the MerchantBackend stub, starting from
 * the app's launch. The Enclosed runner runs each nested class on its own, so each one sets up its
 * own AppRule: the normal floor, a stored login, a closed store and a backend that can't be
 * reached at start. Tests change the backend state directly under its lock, then refresh the floor
 * or open a table's sheet so the UI reloads, and assert on both the screen and the backend's
 * records.
 */
package cn.obnetix.merchant

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText as textIs
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cn.obnetix.merchant.stubs.BackendState
import cn.obnetix.merchant.stubs.MerchantBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.experimental.runners.Enclosed
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A wide landscape screen for every class; the grid assertion that A1 and A2 sit side by side
 * depends on this width.
 */
private const val WIDE = "w1280dp-h800dp-land"
/**
 * The nine seeded table numbers, the same count the floor's 全部 9 filter shows.
 */
private val SEEDED = listOf("A1", "A2", "A3", "A4", "A5", "A6", "V1", "V2", "V3")

/**
 * Waiting for 全部 9 means the tables have loaded, so later lookups find every card.
 */
private fun AppRule.openFloor(account: String = "owner", password: String = "owner123") {
    login(account, password)
    compose.waitForText("全部 9")
}

/**
 * Waits up to fifteen seconds until no node shows the text.
 */
private fun ComposeTestRule.waitGone(text: String) = waitUntil(15_000) { !hasText(text) }

/**
 * Waits until the button is no longer marked disabled, because a click on a disabled Compose node
 * is not handled and the refresh would be lost.
 */
private fun ComposeTestRule.refresh() {
    val button = onNodeWithContentDescription("刷新")
    waitUntil(15_000) { SemanticsProperties.Disabled !in button.fetchSemanticsNode().config }
    button.performClick()
}

/** The ⋮ on the table's card opens its transfer sheet; waits until its dishes are in. */
private fun ComposeTestRule.openSheet(number: String) {
    // Several cards carry a 转台 icon, so the match is narrowed to the one inside the card that
    // shows this number.
    onNode(hasContentDescription("转台") and hasAnyAncestor(textIs(number))).performClick()
    waitForText("转台 · $number")
    // The sheet's title shows before its dish line does; waiting for 本桌 keeps later taps from
    // acting on an unloaded sheet.
    waitUntil(15_000) { hasText("本桌 ", substring = true) }
}

/**
 * Synchronizes on the state object, so the change is made under the same lock as any other code
 * that locks that object.
 */
private fun MerchantBackend.edit(change: BackendState.() -> Unit) = synchronized(state) { state.change() }

/** The table floor against the stand-in, each job from MainActivity's start. */
@RunWith(Enclosed::class)
class TablesFloorTest {
    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = WIDE)
    class Floor {
        /**
         * Default setup: no stored login, reachable, store open.
         */
        private val app = AppRule()
        private val compose = app.compose

        @get:Rule
        val rules: RuleChain = app.chain

        @Test
        fun ownerSeesShopCountsAndSeededTables() {
            app.openFloor()
            compose.waitForText("门店：老街烧烤（科技园店） · 收银员：王老板")
            // Six idle and three dining make up the nine tables; ¥156.00 is A2's amount, which the
            // move and merge tests below start from.
            listOf("空闲 6", "就餐中 3", "待结账 0").forEach { compose.onNodeWithText(it).assertExists() }
            SEEDED.forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("¥156.00").assertExists()
        }

        @Test
        fun staffSeesTheFloorToo() {
            app.openFloor("staff", "staff123")
            compose.waitForText("收银员：小李", substring = true)
            SEEDED.forEach { compose.onNodeWithText(it).assertExists() }
        }

        @Test
        fun expiredLoginReturnsToLoginOnNextCall() {
            app.openFloor()
            // Tokens are dropped only on the backend, so the next call is rejected; the app then
            // goes back to the login page and clears its stored token.
            app.backend.dropTokens()
            compose.refresh()
            compose.waitForText("登录已过期，请重新登录")
            compose.onNodeWithText("密码").assertExists()
            assertNull(app.app.tokenStore.readToken())
        }

        @Test
        fun lostConnectionShowsBannerAndItsRetryClearsIt() {
            app.openFloor()
            app.backend.reachable = false
            compose.refresh()
            compose.waitForText("网络连接失败，请检查网络或服务器地址")
            app.backend.reachable = true
            // Once the banner is up, more than one 重试 node can be on screen, so the first one is
            // tapped.
            compose.onAllNodesWithText("重试")[0].performClick()
            compose.waitGone("重试")
            compose.onNodeWithText("¥156.00").assertExists()
        }

        @Test
        fun filterSearchSwitchViewAndRefresh() {
            app.openFloor()
            compose.onNodeWithText("空闲 6").performClick()
            compose.onNodeWithText("A2").assertDoesNotExist()
            compose.onNodeWithText("A1").assertExists()
            compose.onNodeWithText("就餐中 3").performClick()
            listOf("A2", "A5", "V1").forEach { compose.onNodeWithText(it).assertExists() }
            compose.onNodeWithText("A1").assertDoesNotExist()
            compose.onNodeWithText("全部 9").performClick()
            compose.onNodeWithText("包间").performClick()
            compose.onNodeWithText("全部 3").assertExists()
            compose.onNodeWithText("A1").assertDoesNotExist()
            compose.onNodeWithText("全部区域").performClick()
            compose.onNodeWithText("搜索桌号").performTextInput("v")
            compose.onNodeWithText("V2").assertExists()
            compose.onNodeWithText("A1").assertDoesNotExist()
            compose.onNodeWithContentDescription("清空").performClick()
            compose.onNodeWithText("A1").assertExists()
            // grid: A1 and A2 side by side; list: one under the other; map: tiles without the guest line
            assertEquals(top("A1"), top("A2"), 0.5f)
            compose.onNodeWithText("列表").performClick()
            assertTrue(top("A2") > top("A1"))
            compose.onNodeWithText("地图").performClick()
            compose.onNodeWithText("A1").assertExists()
            // The map tiles drop the capacity line, so 4 人 appears nowhere until the grid comes
            // back.
            assertFalse(compose.hasText("4 人"))
            compose.onNodeWithText("网格").performClick()
            assertTrue(compose.hasText("4 人"))
            // Closing V1's order in the backend frees V1 after a refresh: seven idle, and V1's
            // ¥280.00 is gone.
            app.backend.edit { openOrderOf("t-v1")!!.status = "closed" }
            compose.refresh()
            compose.waitForText("空闲 7")
            compose.onNodeWithText("¥280.00").assertDoesNotExist()
        }

        /**
         * The top edge of the table number's node, in root coordinates.
         */
        private fun top(number: String) = compose.onNodeWithText(number).getBoundsInRoot().top.value

        @Test
        fun lockThenUnlockTable() {
            app.openFloor()
            compose.openSheet("A2")
            compose.onNodeWithText("锁台").performClick()
            compose.waitForText("已锁台：顾客扫码暂不可点餐")
            // Checks the backend flag as well as the toast, so the lock really reached the server
            // side.
            assertTrue(app.backend.state.tables.first { it.id == "t-a2" }.locked)
            compose.openSheet("A2")
            compose.onNodeWithText("解锁").performClick()
            compose.waitForText("已解锁：顾客可正常扫码点餐")
            assertFalse(app.backend.state.tables.first { it.id == "t-a2" }.locked)
        }

        @Test
        fun lockWithAnExpiredLoginReturnsToLogin() {
            app.openFloor()
            compose.openSheet("A2")
            app.backend.dropTokens()
            compose.onNodeWithText("锁台").performClick()
            compose.waitForText("密码")
            assertNull(app.app.tokenStore.readToken())
        }

        @Test
        fun moveSomeDishesToAnotherTable() {
            app.openFloor()
            compose.openSheet("A2")
            compose.onNodeWithText("移菜").performClick()
            compose.waitForText("目标桌台")
            repeat(2) { compose.onAllNodesWithContentDescription("增加")[0].performClick() } // 羊肉串 ¥6
            compose.onNodeWithText("A4 · 空闲").performClick()
            compose.onNodeWithText("确认移菜").performClick()
            // Two ¥6 skewers move from A2 to A4: 156 − 12 leaves ¥144.00 on A2 and puts ¥12.00 on
            // A4.
            compose.waitForText("移菜成功：已移出 1 道菜，共 2 件")
            compose.waitForText("¥144.00")
            compose.waitForText("¥12.00")
        }

        @Test
        fun mergeTableIntoAnother() {
            app.openFloor()
            compose.openSheet("V1")
            compose.onNodeWithText("转并台").performClick()
            compose.onNodeWithText("A2 · 就餐中").performClick()
            compose.onNodeWithText("下一步").performClick()
            compose.onNodeWithText("确认转并台").performClick()
            compose.waitForText("转并台成功", substring = true)
            compose.waitForText("¥436.00")
            compose.waitForText("空闲 7")
        }

        @Test
        fun cancelOnlyATableWithoutDishes() {
            app.openFloor()
            compose.openSheet("A2")
            // A2 still has dishes, so 撤台 is disabled; A5 is emptied in the backend first and then
            // its sheet allows it.
            compose.onNodeWithText("撤台").assertIsNotEnabled()
            compose.onNodeWithText("关闭").performClick()
            app.backend.edit { openOrderOf("t-a5")!!.items.clear() } // every dish returned
            compose.openSheet("A5")
            compose.waitForText("本桌 0 道菜")
            compose.onNodeWithText("撤台").performClick()
            compose.onNodeWithText("确认撤台").performClick()
            compose.waitForText("撤台成功")
            compose.waitForText("空闲 7")
        }

        @Test
        fun openTemporaryTableBesideOne() {
            app.openFloor()
            compose.openSheet("A2")
            compose.onNodeWithText("增开拼桌").performClick()
            compose.waitForText("已增开 A2-1")
            compose.waitForText("A2-1")
            compose.waitForText("全部 10")
        }
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = WIDE)
    class StoredLogin {
        /**
         * The login is already stored, so there is no login step: the app should land on the floor
         * without showing the password field.
         */
        private val app = AppRule(storedLogin = "owner/owner123")
        private val compose = app.compose

        @get:Rule
        val rules: RuleChain = app.chain

        @Test
        fun restoresTheSessionOntoTheFloor() {
            compose.waitForText("全部 9")
            compose.onNodeWithText("密码").assertDoesNotExist()
            compose.onNodeWithText("A2").assertExists()
        }
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = WIDE)
    class StoreClosed {
        /**
         * The store is marked closed before launch, so a login ends on the closed page, which
         * offers retry and logout.
         */
        private val app = AppRule(prepare = { it.setStoreClosed(true) })
        private val compose = app.compose

        @get:Rule
        val rules: RuleChain = app.chain

        @Test
        fun closedPageAfterLogin() {
            app.login("owner", "owner123")
            compose.waitForText("门店已打烊")
            compose.onNodeWithText("重试").assertExists()
            compose.onNodeWithText("退出登录").assertExists()
        }
    }

    @RunWith(RobolectricTestRunner::class)
    @Config(qualifiers = WIDE)
    class Unreachable {
        /**
         * A stored login with the backend down at launch: the start shows the network banner, and
         * retry goes on to the floor once the backend is reachable again.
         */
        private val app = AppRule(storedLogin = "owner/owner123", prepare = { it.reachable = false })
        private val compose = app.compose

        @get:Rule
        val rules: RuleChain = app.chain

        @Test
        fun startShowsRetryThenProceedsOnceBack() {
            compose.waitForText("网络连接失败，请检查网络或服务器地址")
            app.backend.reachable = true
            compose.onNodeWithText("重试").performClick()
            compose.waitForText("全部 9")
        }
    }
}
