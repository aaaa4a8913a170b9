/*
 * Asks for the guest count before an idle table is opened. The count starts at the table's
 * capacity (or the default when the table has none), stays within the capacity bounds the view
 * model applies, and goes back through onApproval; the dialog keeps only that count.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.common.QuantityStepper
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 开台弹窗：选就餐人数后开台。 */
@Composable
fun OpenTableDialog(
    table: TableUi,
    onApproval: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val guests = rememberSaveable(table.id) {
        mutableIntStateOf(
            (if (table.capacity > 0) table.capacity else CashierViewModel.DEFAULT_TABLE_CAPACITY)
                .coerceIn(CashierViewModel.MIN_TABLE_CAPACITY, CashierViewModel.MAX_TABLE_CAPACITY),
        )
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onApproval(guests.intValue) }) { Text("开台") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("开台 · ${table.number}") },
        text = {
            Column {
                Text("就餐人数", color = inkSecondary, style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(8.dp))
                QuantityStepper(
                    quantity = guests.intValue,
                    onMinus = { guests.intValue-- },
                    onPlus = { guests.intValue++ },
                    min = CashierViewModel.MIN_TABLE_CAPACITY,
                    max = CashierViewModel.MAX_TABLE_CAPACITY,
                )
            }
        },
    )
}
