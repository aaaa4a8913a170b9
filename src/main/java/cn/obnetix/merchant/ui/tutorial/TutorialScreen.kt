/*
 * The tutorial page reached from the settings card 使用教程. It shows MerchantTutorialSections in
 * the settings sub-page frame, one card per section: icon and title, the lead line, the numbered
 * steps in list order and the notes. The page keeps no state; back calls onBack.
 */
package cn.obnetix.merchant.ui.tutorial

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.settings.SettingsSubPage
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 使用教程页。 */
@Composable
fun TutorialScreen(onBack: () -> Unit) {
    SettingsSubPage(title = "使用教程", onBack = onBack) {
        MerchantTutorialSections.forEach { section -> TutorialCard(section) }
    }
}

@Composable
private fun TutorialCard(section: TutorialSection) {
    AppCard {
        Text(
            text = "${section.icon} ${section.title}",
            color = inkPrimary,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(section.lead, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        section.steps.forEachIndexed { index, step ->
            Text("${index + 1}. $step", color = inkPrimary, style = MaterialTheme.typography.bodyMedium)
        }
        section.notes.forEach { note ->
            Text("注：$note", color = inkSecondary, style = MaterialTheme.typography.bodySmall)
        }
    }
}
