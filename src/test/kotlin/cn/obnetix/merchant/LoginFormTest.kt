/*
 * Starts the whole app under Robolectric with no stored login and checks that the login form
 * appears with its account and password fields. It then checks that 登录 refuses an empty account
 * first, and then a missing password once an account is typed.
 */
package cn.obnetix.merchant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start with no stored login, and the log-in form's own checks. */
@RunWith(RobolectricTestRunner::class)
class LoginFormTest {
    /**
     * AppRule supplies both the Compose rule used by the tests and the RuleChain, and the chain is
     * what JUnit registers.
     */
    private val app = AppRule()
    private val compose = app.compose

    @get:Rule
    val rules: RuleChain = app.chain

    @Test
    fun startWithoutStoredLoginShowsLoginScreen() {
        compose.waitForText("登录")
        compose.onNodeWithText("账号").assertExists()
        compose.onNodeWithText("密码").assertExists()
    }

    @Test
    fun emptyAccountThenEmptyPasswordAreRefused() {
        compose.waitForText("登录")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("请输入账号")
        compose.onNodeWithText("账号").performTextInput("owner")
        compose.onNodeWithText("登录").performClick()
        compose.waitForText("请输入密码")
    }
}
