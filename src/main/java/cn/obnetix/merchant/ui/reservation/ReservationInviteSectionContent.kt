/*
 * Renders the invites part of a reservation section card from a ReservationUiState snapshot.
 * invoke shows a spinner or hint while the list is empty, and otherwise one InviteRow per invite.
 * Each row gets copy callbacks that write to the clipboard and set the shared `copied` text, plus
 * a revoke callback that only stores the invite in `revoking` for whoever reads that state.
 */
package cn.obnetix.merchant.ui.reservation

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.data.ReservationInviteDto
import cn.obnetix.merchant.ui.theme.inkSecondary

// Content of the invites section card: a spinner or hint when there are no invites, otherwise one row per invite.
internal class ReservationInviteSectionContent(
    private val state: ReservationUiState,
    private val dateText: String?,
    private val timeText: String,
    private val sessionText: String,
    private val tableText: String,
    private val context: Context,
    private val copied: MutableState<String>,
    private val onRefresh: () -> Unit,
    private val revoking: MutableState<ReservationInviteDto?>,
    private val latestUsableId: String?,
) {
    @Composable
    operator fun invoke(sectionCard: ColumnScope) {
        if (state.invites.isEmpty()) {
            // The spinner appears only while loading with nothing cached; once invites exist, a
            // reload keeps showing the old rows.
            if (state.invitesLoading) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    Arrangement.Center,
                    Alignment.Top
                ) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp) }
            } else {
                Text("还没有邀请函。生成后把二维码或小程序路径发给宴请人。", style = MaterialTheme.typography.bodyMedium, color = inkSecondary)
            }
        } else {
            state.invites.forEachIndexed { index, invite ->
                if (index > 0) {
                    // A divider goes before every row except the first, so n rows get n-1
                    // dividers.
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                }
                // Blank parts are dropped before joining, so a null date with timeText "18:30"
                // gives "18:30" without a leading space, and "Mon" with "18:30" gives "Mon 18:30".
                val resDateTimeText = listOf(dateText ?: "", timeText).filter { it.isNotBlank() }
                    .joinToString(" ")
                // remember keeps one lambda across recompositions and rebuilds it only when
                // context or copied changes.
                val onCopyText = remember(context, copied) {
                    { text: String ->
                        copyToClipboard(context, "邀请函", text)
                        // Writing copied.value is how the screen learns what was copied; any
                        // observer of that state reacts to the new text.
                        copied.value = "已复制邀请文案"
                    }
                }
                val onCopyLink = remember(context, copied) {
                    { link: String ->
                        copyToClipboard(context, "邀请函链接", link)
                        copied.value = "已复制小程序路径"
                    }
                }
                // Keyed on invite so each row's lambda captures its own invite rather than a stale
                // one after the list changes.
                val onRevokeClick = remember(revoking, invite) {
                    { onRevoke(invite) }
                }
                // Only the row whose id equals latestUsableId may show a QR code.
                val canShowQr = invite.id == latestUsableId
                InviteRow(
                    invite = invite,
                    busy = state.busy,
                    resDateTimeText = resDateTimeText,
                    sessionText = sessionText,
                    tableText = tableText,
                    onCopyText = onCopyText,
                    onCopyLink = onCopyLink,
                    onRefresh = onRefresh,
                    onRevokeClick = onRevokeClick,
                    canShowQr = canShowQr
                )
            }
        }
    }

    private fun onRevoke(invite: ReservationInviteDto) {
        // Nothing is revoked here; this only records which invite was chosen.
        revoking.value = invite
    }

}
