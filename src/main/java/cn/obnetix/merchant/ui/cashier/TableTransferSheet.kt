/*
 * Draws the transfer sheet for one table from TransferSheetUi, one step at a time: the action list
 * (move dishes, merge, cancel the table, lock or unlock, and a temporary table when the caller
 * passes onCreateTemp), the dish and target pickers for a move, the target picker and confirmation
 * for a merge, and the confirmation for a cancel. It keeps no state; every tap goes back to the
 * view model through the callbacks, which also decide what is allowed.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.common.QuantityStepper
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 转台面板：移菜、转并台、撤台、锁台 / 解锁、增开拼桌。 */
@Composable
fun TableTransferSheet(
    sheet: TransferSheetUi,
    targets: List<TableUi>,
    onDismiss: () -> Unit,
    onRetrySync: () -> Unit,
    onTransfer: (TableTransferAction) -> Unit,
    onLock: () -> Unit,
    onMoveQuantity: (String, Int) -> Unit,
    onMoveAll: () -> Unit,
    onSelectTarget: (String) -> Unit,
    onSubmitMove: () -> Unit,
    onBack: () -> Unit,
    onRequestMerge: () -> Unit,
    onConfirmMerge: () -> Unit,
    onConfirmCancel: () -> Unit,
    onCreateTemp: (() -> Unit)?,
) {
    val targetNumber = targets.firstOrNull { it.id == sheet.targetTableId }?.number.orEmpty()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            when (sheet.step) {
                TransferStep.Actions -> Unit
                TransferStep.Move ->
                    TextButton(onClick = onSubmitMove, enabled = !sheet.submitting) { Text("确认移菜") }
                TransferStep.Merge ->
                    TextButton(onClick = onRequestMerge, enabled = !sheet.submitting) { Text("下一步") }
                TransferStep.MergeConfirm ->
                    TextButton(onClick = onConfirmMerge, enabled = !sheet.submitting) { Text("确认转并台") }
                TransferStep.Cancel ->
                    TextButton(onClick = onConfirmCancel, enabled = !sheet.submitting) { Text("确认撤台") }
            }
        },
        dismissButton = {
            if (sheet.step == TransferStep.Actions) {
                TextButton(onClick = onDismiss) { Text("关闭") }
            } else {
                TextButton(onClick = onBack, enabled = !sheet.submitting) { Text("返回") }
            }
        },
        title = { Text("转台 · ${sheet.sourceTableNumber}") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                when (sheet.step) {
                    TransferStep.Actions -> {
                        when {
                            sheet.dishesLoading -> Row(verticalAlignment = Alignment.CenterVertically) {
                                CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                                Text("  正在同步菜品…", color = inkSecondary)
                            }
                            sheet.dishesError != null -> Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(sheet.dishesError, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                                TextButton(onClick = onRetrySync) { Text("重试") }
                            }
                            else -> Text("本桌 ${sheet.dishes.size} 道菜", color = inkSecondary)
                        }
                        val idle = !sheet.submitting && !sheet.lockSyncing
                        OutlinedButton(onClick = { onTransfer(TableTransferAction.Move) }, enabled = idle && sheet.canMove, modifier = Modifier.fillMaxWidth()) { Text("移菜") }
                        OutlinedButton(onClick = { onTransfer(TableTransferAction.Merge) }, enabled = idle && sheet.canMerge, modifier = Modifier.fillMaxWidth()) { Text("转并台") }
                        OutlinedButton(onClick = { onTransfer(TableTransferAction.Cancel) }, enabled = idle && sheet.canCancel, modifier = Modifier.fillMaxWidth()) { Text("撤台") }
                        OutlinedButton(onClick = onLock, enabled = idle && sheet.canLock, modifier = Modifier.fillMaxWidth()) {
                            Text(if (sheet.isLocked) "解锁" else "锁台")
                        }
                        if (onCreateTemp != null) {
                            OutlinedButton(onClick = onCreateTemp, enabled = idle, modifier = Modifier.fillMaxWidth()) { Text("增开拼桌") }
                        }
                    }
                    TransferStep.Move -> {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("选择要移出的菜品（已选 ${sheet.selectedQuantity} 件）", Modifier.weight(1f), color = inkSecondary)
                            TextButton(onClick = onMoveAll, enabled = !sheet.submitting) { Text("全部移出") }
                        }
                        sheet.dishes.filterNot { it.isDealChild }.forEach { dish ->
                            val picked = sheet.moveQuantityOf(dish.id)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("${dish.name} ×${dish.quantity}")
                                    if (dish.flavorText.isNotEmpty()) {
                                        Text(dish.flavorText, color = inkSecondary, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                                QuantityStepper(
                                    quantity = picked,
                                    onMinus = { onMoveQuantity(dish.id, picked - 1) },
                                    onPlus = { onMoveQuantity(dish.id, picked + 1) },
                                    enabled = !sheet.submitting,
                                    max = sheet.maxMoveQuantityOf(dish.id),
                                )
                            }
                        }
                        TransferTargets(sheet, targets, onSelectTarget)
                    }
                    TransferStep.Merge -> {
                        Text("把本桌全部菜品转入：", color = inkSecondary)
                        TransferTargets(sheet, targets, onSelectTarget)
                    }
                    TransferStep.MergeConfirm ->
                        Text("确定把 ${sheet.sourceTableNumber} 的全部菜品转入 $targetNumber 吗？本桌将关台。")
                    TransferStep.Cancel ->
                        Text("确定撤掉 ${sheet.sourceTableNumber} 吗？本桌没有菜品，撤台后恢复空闲。")
                }
                sheet.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/** 目标桌台选择：每行四张，选中的高亮。 */
@Composable
private fun TransferTargets(
    sheet: TransferSheetUi,
    targets: List<TableUi>,
    onSelectTarget: (String) -> Unit,
) {
    Text("目标桌台", color = inkSecondary, modifier = Modifier.padding(top = 4.dp))
    targets.chunked(4).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            row.forEach { table ->
                FilterChip(
                    selected = sheet.targetTableId == table.id,
                    onClick = { onSelectTarget(table.id) },
                    enabled = !sheet.submitting,
                    label = { Text("${table.number} · ${table.status.label}") },
                )
            }
        }
    }
}
