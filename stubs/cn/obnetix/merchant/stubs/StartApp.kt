/*
 * The start command's host: Android itself can't run here, so Robolectric stands in for the device.
 * It installs the AndroidKeyStore stand-in, launches MainActivity with the real MerchantApp from the
 * manifest, waits for the first screen to settle and prints the text it shows.
 * Run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package cn.obnetix.merchant.stubs

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import cn.obnetix.merchant.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            override fun before() = FakeAndroidKeyStore.install()
        })
        .around(compose)

    private fun screenText(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun start() {
        // The start screen shows a spinner (no text) until the session restore has answered.
        compose.waitUntil(30_000) { screenText().isNotEmpty() }
        compose.waitForIdle()
        println("== MainActivity shows:")
        screenText().forEach { println("  $it") }
    }
}
