/*
 * Renders a zone heading as a lazy list item, in secondary ink and semibold with a small top
 * padding.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.theme.inkSecondary

@Composable
internal fun LazyItemScope.ZoneLabel(zone: String) {
    Text(
        text = zone.ifBlank { "未分区" },
        modifier = Modifier.padding(top = 6.dp),
        color = inkSecondary,
        fontWeight = FontWeight.SemiBold,
    )
}
