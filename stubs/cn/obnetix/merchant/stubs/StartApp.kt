/*
 * The start command's host: Android itself can't run here, so Robolectric stands in for the device.
 * It starts the backend stand-in, installs the AndroidKeyStore stand-in, points the app at the
 * stand-in, launches MainActivity with the real MerchantApp from the manifest, waits for the first
 * screen to settle and prints the text it shows. With -Dstart.login=ACCOUNT/PASSWORD it then logs in
 * through the form and prints the screen that follows.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package cn.obnetix.merchant.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import cn.obnetix.merchant.MainActivity
import cn.obnetix.merchant.MerchantApp
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val backend = MerchantBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            override fun before() {
                FakeAndroidKeyStore.install()
                backend.start()
                ApplicationProvider.getApplicationContext<MerchantApp>().serverConfigStore.setBaseUrl(backend.baseUrl)
            }

            override fun after() = backend.shutdown()
        })
        .around(compose)

    private fun screenText(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun printScreen(title: String) {
        compose.waitForIdle()
        println("== $title")
        screenText().forEach { println("  $it") }
    }

    @Test
    fun start() {
        // The start screen shows a spinner (no text) until the session restore has answered.
        compose.waitUntil(30_000) { screenText().isNotEmpty() }
        printScreen("MainActivity shows:")
        val login = System.getProperty("start.login")?.split("/") ?: return
        compose.onNodeWithText("账号").performTextInput(login[0])
        compose.onNodeWithText("密码").performTextInput(login.getOrElse(1) { "" })
        val loginScreen = screenText()
        compose.onNodeWithText("登录").performClick()
        compose.waitUntil(30_000) { screenText().let { it != loginScreen && "登录中…" !in it } }
        printScreen("after logging in as ${login[0]}:")
    }
}
