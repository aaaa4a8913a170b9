/*
 * Logs in against an unpaid licence (paid = false). A wrong password keeps the login page and
 * shows the server's message. A lapsed subscription keeps blocking after a retry, and only logout
 * leaves it, removing the stored token.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The login session against the stand-in, with its licence left unpaid. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val app = AppRule(paid = false)
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    @Test
    fun wrongPasswordShowsTheServerMessageAndStays() {
        app.login("owner", "nope")
        compose.waitForText("账号或密码错误")
        compose.onNodeWithText("登录").assertExists()
    }

    @Test
    fun lapsedSubscriptionBlocksThenLogoutClearsTheStoredLogin() {
        app.login("owner", "owner123")
        compose.waitForText("订阅已到期")
        // Retrying against the same unpaid licence ends on the same block.
        compose.onNodeWithText("重试").performClick()
        compose.waitForText("订阅已到期")
        compose.onNodeWithText("退出登录").performClick()
        compose.waitForText("登录")
        assertNull(app.app.tokenStore.readToken())
    }
}
