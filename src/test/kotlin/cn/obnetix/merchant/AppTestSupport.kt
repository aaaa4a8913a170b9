package cn.obnetix.merchant

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import cn.obnetix.merchant.stubs.FakeAndroidKeyStore
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain

/** The app as the host starts it: the key-store stand-in first, then MainActivity. */
class AppRule {
    val compose = createAndroidComposeRule<MainActivity>()
    val chain: RuleChain = RuleChain
        .outerRule(object : ExternalResource() {
            override fun before() = FakeAndroidKeyStore.install()
        })
        .around(compose)
}

fun ComposeTestRule.hasText(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

/** Network calls run on real threads: wait for what the screen shows, never sleep. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { hasText(text, substring) }
