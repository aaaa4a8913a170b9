/*
 * The fast-food screen's done step after payment: the queue number (with 重试 when it could not be
 * read), the amount paid, the receipt and queue-ticket print results, 补打号票, and the countdown to
 * the next order, which 停留 stops and 下一单 skips. The pane holds no state of its own.
 */
package cn.obnetix.merchant.ui.fastfood

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 快餐结果页：号票号、实收、打印结果、补打号票、倒计时进入下一单。 */
@Composable
fun FastFoodDone(
    state: FastFoodUiState,
    modifier: Modifier = Modifier,
    onCancelCountdown: () -> Unit,
    onNextOrder: () -> Unit,
    onReprintTicket: () -> Unit,
    onRetryQueueNumber: () -> Unit,
) {
    Column(
        modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("支付成功", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold, color = inkPrimary)
        Text("号票", color = inkSecondary)
        Text(state.queueNumberLabel, fontSize = 56.sp, fontWeight = FontWeight.Bold, color = brandPrimary)
        state.queueNumberError?.let { message ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetryQueueNumber, enabled = !state.queueNumberLoading) { Text("重试") }
            }
        }
        Text(
            "实收 ${Money.format(state.paidCents)}" + if (state.paidEstimated) "（估算）" else "",
            style = MaterialTheme.typography.titleMedium,
            color = inkPrimary,
        )
        Text("${state.receiptSummary} · ${state.ticketSummary}", color = if (state.ticketFailed) MaterialTheme.colorScheme.error else inkSecondary)
        OutlinedButton(onClick = onReprintTicket, enabled = state.canReprintTicket) {
            Text(if (state.reprinting) "补打中…" else "补打号票")
        }
        state.reprintNotice?.let { Text(it, color = inkSecondary) }
        state.reprintError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (state.countdownSeconds > 0) {
                Text("${state.countdownSeconds} 秒后开始下一单", color = inkSecondary)
                TextButton(onClick = onCancelCountdown) { Text("停留") }
            }
            Button(onClick = onNextOrder) { Text("下一单") }
        }
    }
}
