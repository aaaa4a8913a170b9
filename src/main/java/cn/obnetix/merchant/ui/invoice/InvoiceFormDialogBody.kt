/*
 * Renders the body of the invoice dialog as a stateless Compose layout driven by
 * InvoiceFormUiState and a set of callbacks. Whether state.invoice is null switches the whole body
 * between editing mode and result mode. Editing mode shows the form fields, a cancel button and a
 * submit button. Result mode shows a status pill, the result view and a close button. Errors and
 * notices sit in a scrolling middle section, so the header and the action row stay in place.
 */
package cn.obnetix.merchant.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Keeps no state of its own. Every user action goes out through a callback, so nothing changes on
 * screen until the caller updates state.
 */
@Composable
internal fun InvoiceFormDialogBody(
    state: InvoiceFormUiState,
    onLookupMember: (() -> Unit)?,
    onTitleTypeChange: (InvoiceTitleType) -> Unit,
    onTitleChange: (String) -> Unit,
    onTaxNoChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onRemarkChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
    onDismissError: () -> Unit,
    onClose: () -> Unit,
    onRetryIssue: () -> Unit,
    onRetryPrint: () -> Unit,
    onSubmit: () -> Unit,
) {
    Column(Modifier.padding(20.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (state.invoice == null) "开发票" else "发票",
                color = inkPrimary,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            // The lookup button appears only while editing and only when the caller supplies a
            // callback. Passing null hides it for good.
            if (onLookupMember != null && state.invoice == null) {
                TextButton(onClick = onLookupMember) { Text("会员查询") }
            }
            // The status pill appears only once an invoice exists. Its text and tone both come
            // from that invoice's status.
            state.invoice?.let {
                StatusPill(invoiceStatusText(it.status), invoiceStatusTone(it.status))
            }
        }
        Text(
            "登记开票信息并打印「发票信息单」（非税控发票）。",
            style = MaterialTheme.typography.labelSmall,
            color = inkSecondary,
            modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
        )

        // The weight takes whatever height the header and action row leave, and the scroll keeps
        // long forms or results reachable inside that space.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (state.invoice == null) {
                EditFields(
                    state = state,
                    onTitleTypeChange = onTitleTypeChange,
                    onTitleChange = onTitleChange,
                    onTaxNoChange = onTaxNoChange,
                    onEmailChange = onEmailChange,
                    onPhoneChange = onPhoneChange,
                    onRemarkChange = onRemarkChange,
                    onAmountChange = onAmountChange,
                )
            } else {
                InvoiceResult(state)
            }
            // The error stays visible until the caller clears actionError. The button only reports
            // the dismissal through onDismissError.
            state.actionError?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = onDismissError) { Text("关闭") }
            }
            // The notice is rendered independently of the error, so both can show at the same
            // time.
            state.notice?.let {
                Text(it, color = brandPrimary, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
            }
        }

        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // While busy, a small spinner sits beside the buttons, and close and both retry
            // buttons are disabled.
            if (state.busy) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            TextButton(onClick = onClose, enabled = !state.busy) {
                Text(if (state.invoice == null) "取消" else "关闭")
            }
            when {
                // The when takes the first true branch. If both canRetryIssue and canRetryPrint
                // are set, only the issue retry shows. With an invoice present and neither flag
                // set, no primary button shows at all.
                state.canRetryIssue -> {
                    Button(onClick = onRetryIssue, enabled = !state.busy) { Text("重试录入") }
                }

                state.canRetryPrint -> {
                    Button(onClick = onRetryPrint, enabled = !state.busy) { Text("重试打印") }
                }

                state.invoice == null -> {
                    // This button's enabled state depends solely on state.canSubmit. Unlike the
                    // other buttons, busy is not checked here.
                    Button(onClick = onSubmit, enabled = state.canSubmit) { Text("开票") }
                }
            }
        }
    }
}
