/*
 * Renders the body of a reservation-cancel dialog and returns the typed reason and the chosen
 * deposit handling to the caller. The caller owns reason and action as MutableState, so the dialog
 * edits them in place and they survive recomposition. The deposit chips and hint appear only when
 * paid is true. Confirm passes the trimmed reason plus either a DEPOSIT_ACTION_* value or an empty
 * string to onConfirm.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.common.filterChipColors
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Neither button hides the dialog itself; whether it closes is left to onDismiss and onConfirm.
 */
@Composable
internal fun CancelDialogContent(paid: Boolean, reason: MutableState<String>, action: MutableState<String>,
    onDismiss: () -> Unit, onConfirm: (String, String) -> Unit,
) { Column(verticalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(20.dp)) {
    Text("取消预订", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    OutlinedTextField(value = reason.value, onValueChange = { reason.value = it }, label = { Text("取消原因（可空）") }, modifier = Modifier.fillMaxWidth())
    if (paid) {
        Text("已付订金处置", color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection is derived from action.value, so if the caller starts it with something
            // other than the two constants, neither chip appears selected.
            FilterChip(selected = action.value == DEPOSIT_ACTION_REFUND, onClick = { action.value = DEPOSIT_ACTION_REFUND }, label = { Text("全额退款") }, colors = filterChipColors())
            FilterChip(selected = action.value == DEPOSIT_ACTION_FORFEIT, onClick = { action.value = DEPOSIT_ACTION_FORFEIT }, label = { Text("没收") }, colors = filterChipColors())
        }
        // Any action value other than refund, including an empty or unexpected one, shows the
        // forfeit hint.
        Text(if (action.value == DEPOSIT_ACTION_REFUND) "取消后到「订金」区执行全额退款（服务端不会自动退）。"
            else "没收是终态：订金流水会标为已没收，不能再退。", color = inkSecondary, style = MaterialTheme.typography.labelSmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
        TextButton(onClick = onDismiss) { Text("再想想") }
        // The deposit action is only sent when a deposit was paid
        Button(onClick = { onConfirm(reason.value.trim(), if (paid) action.value else "") }) {
            // Same fallback as the hint: a paid cancel whose action isn't refund is labelled as
            // forfeit, though onConfirm still receives the raw action.value.
            Text(if (!paid) "确认取消" else if (action.value == DEPOSIT_ACTION_REFUND) "确认取消（待退款）" else "确认取消（没收订金）")
        }
    }
} }

/**
 * These two strings are the only values the chips write into action.
 */
internal const val DEPOSIT_ACTION_REFUND = "refund"

internal const val DEPOSIT_ACTION_FORFEIT = "forfeit"
