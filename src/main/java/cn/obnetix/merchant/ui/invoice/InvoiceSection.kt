/*
 * The invoice card of an order (order detail) or a table group (group bill): the first invoice's
 * title, amount and status from InvoiceSectionUiState, and the actions its flags allow — create
 * (through the caller's form), issue and print the info slip, reprint, void, and create again
 * after a void. While [enabled] is false (the order is not paid yet) issuing and printing are off
 * and [disabledHint] says why. The action in flight, an action error and a notice show under the
 * buttons.
 */
package cn.obnetix.merchant.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 发票分区：状态 + 按状态可用的操作；[createLabel] 是新建按钮的文字（[onOpenForm] 为 null 时不显示）。 */
@Composable
fun InvoiceSection(
    state: InvoiceSectionUiState,
    onOpenForm: (() -> Unit)?,
    onIssueAndPrint: () -> Unit,
    onVoid: () -> Unit,
    onPrint: () -> Unit,
    onRetry: () -> Unit,
    onDismissActionError: () -> Unit,
    onDismissNotice: () -> Unit,
    createLabel: String,
    disabledHint: String,
    enabled: Boolean = true,
) {
    SectionCard(title = "发票") {
        val invoice = state.invoice
        when {
            state.loading && invoice == null -> Text("加载中…", color = inkSecondary)
            state.errorMessage != null && invoice == null -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(state.errorMessage, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("重试") }
            }
            invoice == null -> Text("未开票", color = inkSecondary)
            else -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "${invoice.title}${if (invoice.taxNo.isNotBlank()) " · ${invoice.taxNo}" else ""} · ${Money.format(invoice.amountCents)}",
                    modifier = Modifier.weight(1f),
                    color = inkPrimary,
                )
                when (invoice.status) {
                    "pending" -> StatusPill("待开票", StatusTone.PENDING_PAY)
                    "issued" -> StatusPill("已开票", StatusTone.IDLE)
                    "void" -> StatusPill("已作废", StatusTone.MUTED)
                    else -> StatusPill(invoice.status, StatusTone.MUTED)
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (onOpenForm != null && (state.canCreate || state.canReissue)) OutlinedButton(onClick = onOpenForm) { Text(createLabel) }
            if (state.canIssue) OutlinedButton(onClick = onIssueAndPrint, enabled = enabled) { Text("开票并打印") }
            if (state.canPrint) OutlinedButton(onClick = onPrint, enabled = enabled) { Text("补打发票信息单") }
            if (state.canVoid) OutlinedButton(onClick = onVoid) { Text("作废") }
        }
        if (!enabled) Text(disabledHint, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
        state.action?.let { Text("${it.label}中…", color = inkSecondary, style = MaterialTheme.typography.bodySmall) }
        state.actionError?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(it, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onDismissActionError) { Text("知道了") }
            }
        }
        state.notice?.let { TransferNotice(it, onDismissNotice) }
    }
}
