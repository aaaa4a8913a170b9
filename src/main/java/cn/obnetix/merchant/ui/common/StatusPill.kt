/*
 * Maps a table's status and flags to a semantic tone and draws that tone as a pill-shaped label.
 * tableStatusTone picks the tone, and colors() turns every tone into a foreground and background
 * pair. StatusPill, containerColor and contentColor all read that one colour table.
 */
package cn.obnetix.merchant.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusDiningBg
import cn.obnetix.merchant.ui.theme.statusDiningFg
import cn.obnetix.merchant.ui.theme.statusIdleBg
import cn.obnetix.merchant.ui.theme.statusIdleFg
import cn.obnetix.merchant.ui.theme.statusOverdueBg
import cn.obnetix.merchant.ui.theme.statusOverdueFg
import cn.obnetix.merchant.ui.theme.statusPendingBg
import cn.obnetix.merchant.ui.theme.statusPendingFg

/** 桌台主状态语义映射：非 dining/settling 为空闲，超时优先于待结账。 */
fun tableStatusTone(status: String, pendingCheckout: Boolean, overdue: Boolean): StatusTone = when {
    // Any status other than the exact strings dining or settling gives IDLE, whatever the flags
    // say; for example, status "idle" with overdue=true yields IDLE.
    status != "dining" && status != "settling" -> StatusTone.IDLE
    // Checked before pendingCheckout, so overdue=true together with pendingCheckout=true yields
    // OVERDUE.
    overdue -> StatusTone.OVERDUE
    pendingCheckout -> StatusTone.PENDING_PAY
    else -> StatusTone.DINING
}

/** 胶囊标签，12sp Medium，单行。 */
@Composable
fun StatusPill(text: String, tone: StatusTone) {
    val colors = tone.colors()
    // The Surface's contentColor passes the foreground down, so the Text inherits it without
    // setting a colour itself.
    Surface(shape = CircleShape, color = colors.background, contentColor = colors.foreground) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp),
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/** 语义色（背景/前景）。 */
fun StatusTone.containerColor(): Color = colors().background
fun StatusTone.contentColor(): Color = colors().foreground

/**
 * Arguments follow ToneColors order, foreground first. MUTED uses the general ink and background
 * theme colours instead of a status pair.
 */
private fun StatusTone.colors(): ToneColors = when (this) {
    StatusTone.IDLE -> ToneColors(statusIdleFg, statusIdleBg)
    StatusTone.DINING -> ToneColors(statusDiningFg, statusDiningBg)
    StatusTone.PENDING_PAY -> ToneColors(statusPendingFg, statusPendingBg)
    StatusTone.OVERDUE -> ToneColors(statusOverdueFg, statusOverdueBg)
    StatusTone.MUTED -> ToneColors(inkSecondary, bgColor)
}
