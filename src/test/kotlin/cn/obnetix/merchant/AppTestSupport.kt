package cn.obnetix.merchant

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cn.obnetix.merchant.stubs.FakeAndroidKeyStore
import cn.obnetix.merchant.stubs.MerchantBackend
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/**
 * The app as the start command runs it: the backend and key-store stand-ins first, the app pointed
 * at the backend, then MainActivity. [paid] sets the subscription paid, from test code only;
 * [storedLogin] ("account/password") leaves a login stored by an earlier run; [prepare] runs last.
 */
class AppRule(paid: Boolean = true, storedLogin: String? = null, prepare: (MerchantBackend) -> Unit = {}) {
    val backend = MerchantBackend()
    val compose = createAndroidComposeRule<MainActivity>()
    val app: MerchantApp get() = ApplicationProvider.getApplicationContext()
    val chain: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            override fun before() {
                FakeAndroidKeyStore.install()
                if (paid) backend.state.subscriptionExpiry = LocalDate.now().plusYears(1)
                backend.start()
                app.serverConfigStore.setBaseUrl(backend.baseUrl)
                storedLogin?.split("/")?.let { (account, password) ->
                    runBlocking { app.repository.login(account, password, app.terminalStore.deviceKey()) }
                }
                prepare(backend)
            }

            override fun after() = backend.shutdown()
        })
        .around(compose)

    fun login(account: String, password: String) {
        compose.waitForText("登录")
        compose.onNodeWithText("账号").performTextInput(account)
        compose.onNodeWithText("密码").performTextInput(password)
        compose.onNodeWithText("登录").performClick()
    }
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Network calls run on real threads: wait for what the screen shows, never sleep. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { hasText(text, substring) }

/**
 * A click through the node's OnClick action: a touch injected right after a dialog window closes (or while a
 * freshly recomposed dialog settles) is refused now and then, the semantics action never is.
 */
fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
