/*
 * The shift handover page reached from the settings card 交班, which only staff accounts see
 * (shiftEntryVisible). ShiftRoute builds a ShiftViewModel for the session, collects its state and
 * shows it in the settings sub-page frame. Staff see the current shift and its summary with a 交班
 * button; handing over takes a second confirmation in a dialog, and on success the page shows the
 * closed shift's snapshot instead. Anyone else sees only a note that handover is for staff.
 */
package cn.obnetix.merchant.ui.config.shift

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.ShiftInfo
import cn.obnetix.merchant.data.ShiftRepository
import cn.obnetix.merchant.data.ShiftSummary
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.common.EmptyState
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.settings.SettingsInfoRow
import cn.obnetix.merchant.ui.settings.SettingsSubRoute

/** 设置页是否显示「交班」入口：仅员工。 */
fun shiftEntryVisible(session: Session?): Boolean = session?.isStaff == true

/** 交班页：当前班 + 汇总，二次确认后交班并展示上一班快照。 */
@Composable
fun ShiftRoute(
    session: Session?,
    shiftRepository: ShiftRepository,
    terminalRepository: TerminalRepository,
    networkStatus: NetworkStatusController,
    onPopBack: () -> Unit,
    onBackToTables: () -> Unit,
    onOpenOrders: () -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val viewModel: ShiftViewModel = viewModel(initializer = { ShiftViewModel(session, shiftRepository) })
    val state by viewModel.state.collectAsStateWithLifecycle()
    SettingsSubRoute(
        title = "交班换班",
        session = session,
        terminalRepository = terminalRepository,
        networkStatus = networkStatus,
        onRetry = viewModel::retry,
        onBack = onPopBack,
        onBackToTables = onBackToTables,
        onOpenOrders = onOpenOrders,
        onOpenFastFood = onOpenFastFood,
        onOpenSettings = onOpenSettings,
    ) {
        val current = state.current
        val closed = state.closed
        when {
            !state.isStaff -> EmptyState(title = "仅员工可交班", hint = "请使用员工账号登录后再交班")
            !state.loaded -> LoadingBox()
            state.loadError != null -> ErrorBox(state.loadError.orEmpty(), viewModel::retry)
            closed != null -> {
                SectionCard(title = "交班成功") {
                    closed.shift?.let { ShiftRows(it) }
                }
                closed.summary?.let { SummaryCard("上一班汇总", it) }
            }
            current == null || !current.isOpen -> EmptyState(title = "当前没有在班", hint = "暂无可交班的班次")
            else -> {
                SectionCard(title = "当前班次") {
                    ShiftRows(current)
                    state.handoverError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Button(onClick = viewModel::requestHandover, enabled = !state.handovering) {
                        Text(if (state.handovering) "交班中…" else "交班")
                    }
                }
                state.summary?.let { SummaryCard("本班汇总", it) }
            }
        }
    }
    if (state.confirming) {
        AlertDialog(
            onDismissRequest = viewModel::dismissHandover,
            title = { Text("交班确认") },
            text = { Text("交班后本班结束，将显示本班汇总。") },
            confirmButton = {
                TextButton(onClick = viewModel::confirmHandover, enabled = !state.handovering) {
                    Text(if (state.handovering) "交班中…" else "确认交班")
                }
            },
            dismissButton = {
                TextButton(onClick = viewModel::dismissHandover, enabled = !state.handovering) { Text("取消") }
            },
        )
    }
}

@Composable
private fun ShiftRows(shift: ShiftInfo) {
    SettingsInfoRow("员工", shift.userName)
    SettingsInfoRow("开班时间", shift.startedAt)
    shift.endedAt?.let { SettingsInfoRow("交班时间", it) }
}

@Composable
private fun SummaryCard(title: String, summary: ShiftSummary) {
    SectionCard(title = title) {
        SettingsInfoRow("营业额", "${Money.format(summary.revenueCents)}（${summary.orderCount} 单）")
        SettingsInfoRow("退款", "${Money.format(summary.refundCents)}（${summary.refundCount} 笔）")
        SettingsInfoRow("净营业额", Money.format(summary.netRevenueCents))
        SettingsInfoRow("现金", Money.format(summary.cashCents))
        SettingsInfoRow("微信", Money.format(summary.wechatCents))
        SettingsInfoRow("第三方", Money.format(summary.thirdPartyCents))
        SettingsInfoRow("储值消费", Money.format(summary.balanceCents))
        SettingsInfoRow("其他", Money.format(summary.otherCents))
        if (summary.missingPaidCount > 0) SettingsInfoRow("缺渠道已付单", "${summary.missingPaidCount} 单")
        if (summary.asOf.isNotBlank()) SettingsInfoRow("统计时间", summary.asOf)
    }
}
