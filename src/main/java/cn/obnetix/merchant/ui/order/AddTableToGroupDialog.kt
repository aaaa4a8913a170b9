/*
 * Lets the cashier pick one free table to add to a table group. The candidates come from the
 * caller (addableTablesForGroup); a tap reports the table id through onConfirm, and the dialog
 * keeps no state of its own.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import cn.obnetix.merchant.ui.cashier.TableUi
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 加桌：从空闲桌台中选一张并入联台组。 */
@Composable
fun AddTableToGroupDialog(
    candidates: List<TableUi>,
    onConfirm: (tableId: String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("加桌") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (candidates.isEmpty()) {
                    Text("没有可加入的空闲桌台", color = inkSecondary)
                }
                candidates.forEach { table ->
                    TextButton(onClick = { onConfirm(table.id) }) { Text("${table.number}（${table.capacity} 人）") }
                }
            }
        },
    )
}
