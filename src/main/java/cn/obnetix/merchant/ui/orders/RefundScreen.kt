/*
 * The refund screen (route `refund/{orderId}`): the rail with 订单 active, a header with back, the
 * order's paid, refunded and refundable amounts, the amount (seeded with the refundable one) and
 * reason fields, and the submit button. A full refund asks to confirm first. The result shows
 * below: success leads back to the order detail, a refund still processing can be re-checked,
 * and a failure says to check the order later.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.settings.SettingsInfoRow
import cn.obnetix.merchant.ui.settings.SettingsSubPage
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 退款路由：侧边栏（订单高亮）+ 退款页；退款成功后 [onRefunded] 回订单详情。 */
@Composable
fun RefundRoute(
    session: Session?,
    orderId: String,
    orderQueryRepository: OrderQueryRepository,
    terminalRepository: TerminalRepository,
    onBack: () -> Unit,
    onRefunded: () -> Unit,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    // The factory lambda runs only when the view-model store has no instance under this key.
    // Keying by order id means opening another order's refund page builds a fresh RefundViewModel
    // instead of reusing one bound to an earlier order.
    val vm: RefundViewModel = viewModel(key = "refund:$orderId") { RefundViewModel(orderId, orderQueryRepository) }
    // Collection follows the lifecycle, so UI state stops updating while the screen is below the
    // started state and resumes with the latest value.
    val state by vm.state.collectAsStateWithLifecycle()
    // The current terminal is read only so the rail can show it; the refund flow itself never uses
    // it.
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    RailScaffold(
        session = session,
        terminal = terminal,
        selected = RailEntry.Orders,
        onTables = onBackToTables,
        onOrders = onOpenOrders,
        onSettings = onOpenSettings,
        onFastFood = onOpenFastFood,
    ) { modifier ->
        SettingsSubPage(title = "退款", onBack = onBack, modifier = modifier) {
            // Copying to a local makes the smart cast in the else branch possible, because
            // `state.order` is a property read and cannot be narrowed to non-null there.
            val order = state.order
            when {
                // Branch order matters. The spinner shows only while there is no order yet; once
                // an order is loaded, a later reload keeps showing the order rather than blanking
                // it.
                order == null && state.loadingOrder -> LoadingBox()
                // There is no order and loading has stopped. If the view model gave no message, a
                // fixed text is shown, and the box's retry goes back to the view model.
                order == null -> ErrorBox(state.loadError ?: "订单加载失败", vm::retry)
                else -> {
                    SectionCard(title = "订单 ${order.orderNo}") {
                        SettingsInfoRow("实付", Money.format(order.paidCents))
                        SettingsInfoRow("已退", Money.format(order.refundedCents))
                        // The refundable amount comes from the UI state rather than from paid
                        // minus refunded here, so this row always matches the figure the confirm
                        // dialog quotes.
                        SettingsInfoRow("可退", Money.format(state.refundableCents))
                        // A blank refund status means the row is left out entirely instead of
                        // showing an empty value.
                        if (order.refundStatus.isNotBlank()) SettingsInfoRow("退款状态", refundStatusText(order.refundStatus))
                    }
                    SectionCard(title = "退款") {
                        // The amount field, the reason field and the submit button all share
                        // `canEdit`, so they lock and unlock together.
                        OutlinedTextField(
                            value = state.amountText,
                            onValueChange = vm::onAmountChange,
                            label = { Text("退款金额（元）") },
                            singleLine = true,
                            enabled = state.canEdit,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = state.reason,
                            onValueChange = vm::onReasonChange,
                            label = { Text("退款原因（选填）") },
                            singleLine = true,
                            enabled = state.canEdit,
                            isError = state.reasonError != null,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // The general error and the reason error are separate values and can both
                        // appear at the same time, one under the other.
                        state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        state.reasonError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                        // The button only hands off to the view model. Whether a full-refund
                        // confirmation is needed first is decided there and shows up as
                        // `needsFullConfirm`.
                        Button(onClick = vm::submit, enabled = state.canEdit, modifier = Modifier.fillMaxWidth()) {
                            // The label follows `submitting`. The enabled state follows `canEdit`
                            // alone, so any locking during submission depends on how the view
                            // model sets that flag.
                            Text(if (state.submitting) "退款中…" else "提交退款")
                        }
                    }
                    // The result card sits below the form and gets only view-model callbacks plus
                    // `onRefunded`, so it holds no state of its own.
                    RefundResultCard(state, onRefunded, vm::refreshRefundStatus, vm::dismissResult, vm::dismissStatusRefreshError)
                }
            }
        }
    }
    // The dialog sits outside the rail scaffold and depends only on `needsFullConfirm`, not on
    // whether the order section is showing. Tapping outside and pressing 取消 both call
    // `cancelFullConfirm`.
    if (state.needsFullConfirm) {
        AlertDialog(
            onDismissRequest = vm::cancelFullConfirm,
            containerColor = cardColor,
            title = { Text("全额退款") },
            text = { Text("将退还全部可退金额 ${Money.format(state.refundableCents)}，确认退款？") },
            confirmButton = { TextButton(onClick = vm::confirmFullRefund) { Text("确认退款") } },
            dismissButton = { TextButton(onClick = vm::cancelFullConfirm) { Text("取消") } },
        )
    }
}

/** 退款结果：成功 / 处理中（可刷新状态）/ 失败。 */
@Composable
private fun RefundResultCard(
    state: RefundUiState,
    onRefunded: () -> Unit,
    onRefreshStatus: () -> Unit,
    onDismissResult: () -> Unit,
    onDismissStatusError: () -> Unit,
) {
    // A null result draws nothing, so the card exists only after a submission has produced an
    // outcome.
    when (val result = state.result) {
        null -> Unit
        is RefundResult.Success -> SectionCard(title = "退款成功") {
            // The refund amount arrives as text and is converted with `Money.toCents`. If
            // conversion yields null, the line shows zero instead of failing.
            Text("已退款 ${Money.format(Money.toCents(result.refund.amount) ?: 0L)}（${result.refund.refundNo}）")
            // Leaving this page after success is left to the caller through `onRefunded`.
            Button(onClick = onRefunded) { Text("查看订单") }
        }
        is RefundResult.Processing -> SectionCard(title = refundStatusText(result.refund.status)) {
            Text("退款 ${Money.format(Money.toCents(result.refund.amount) ?: 0L)} 已受理，到账后状态会更新", color = inkSecondary)
            // The button is disabled while a status query is running, which keeps a second tap
            // from starting another query before the first returns.
            OutlinedButton(onClick = onRefreshStatus, enabled = !state.statusRefreshing) {
                Text(if (state.statusRefreshing) "查询中…" else "刷新退款状态")
            }
            // A refresh error is shown beside a dismiss button that clears only that error; the
            // processing result stays on screen.
            state.statusRefreshError?.let {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(it, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = onDismissStatusError) { Text("知道了") }
                }
            }
        }
        is RefundResult.Failed -> SectionCard(title = "退款未成功") {
            // The failure message shown is the one carried by the result.
            Text(result.message, color = MaterialTheme.colorScheme.error)
            // Dismissing clears the result, which removes this card and leaves the form as it was.
            TextButton(onClick = onDismissResult) { Text("知道了") }
        }
    }
}
