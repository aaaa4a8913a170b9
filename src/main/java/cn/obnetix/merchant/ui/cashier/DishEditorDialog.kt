/*
 * Renders a modal editor for one menu item whose quantity and remark are owned by the caller: both
 * come in as parameters, and every change goes back out through callbacks. The dialog keeps no
 * state of its own beyond remembered click and input lambdas. Quantity, remark and confirm are
 * usable only while the item is available, while the sold-out toggle is gated only by the
 * in-flight flag. maxDishEditorQuantity derives a per-item ceiling, clamped into
 * 1..MAX_LINE_QUANTITY, that the caller can pass as maxQuantity.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Ceiling for a single line's quantity, used both as the default maxQuantity and as the clamp in
 * maxDishEditorQuantity.
 */
internal const val MAX_LINE_QUANTITY = 99

/**
 * Any remark edit that would make the text longer than this is dropped whole rather than
 * truncated.
 */
internal const val MAX_REMARK_LENGTH = 200

/**
 * Single-dish editor modal. Edits the quantity and remark, toggles the
 * sold-out state and reports confirmation intent through callbacks.
 */
@Composable
fun DishEditorDialog(
    item: MenuItemUi,
    quantity: Int,
    remark: String,
    onQuantityChange: (Int) -> Unit,
    onRemarkChange: (String) -> Unit,
    soldOutInFlight: Boolean,
    soldOutError: String?,
    onToggleSoldOut: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    maxQuantity: Int = MAX_LINE_QUANTITY,
) {
    // A sold-out item is view-only here, but the sold-out toggle below stays enabled so the item
    // can be made available again.
    val editable = item.available
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = editable) {
                Text("加入购物车")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        title = { Text(item.name) },
        text = {
            Column {
                Text(
                    text = "数量",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Keying on quantity makes the lambda see the current value, so each press
                    // steps down from what is displayed. The guard keeps quantity at a floor of 1.
                    val decrease = remember(quantity, onQuantityChange) {
                        {
                            if (quantity > 1) onQuantityChange(quantity - 1)
                        }
                    }
                    OutlinedButton(
                        onClick = decrease,
                        enabled = editable && quantity > 1,
                    ) {
                        Text("-")
                    }
                    Text(
                        text = quantity.toString(),
                        modifier = Modifier.width(64.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // maxQuantity is also a key because it bounds the step. For example, with
                    // quantity 5 and maxQuantity 5 the button is disabled and the guard would skip
                    // the callback anyway.
                    val increase = remember(quantity, maxQuantity, onQuantityChange) {
                        {
                            if (quantity < maxQuantity) onQuantityChange(quantity + 1)
                        }
                    }
                    OutlinedButton(
                        onClick = increase,
                        enabled = editable && quantity < maxQuantity,
                    ) {
                        Text("+")
                    }
                }
                Spacer(Modifier.height(12.dp))
                // If pasting text would bring the remark to 250 characters, the remark stays as it
                // was instead of keeping the first 200.
                val onRemarkInput = remember(onRemarkChange) {
                    { input: String ->
                        if (input.length <= MAX_REMARK_LENGTH) {
                            onRemarkChange(input)
                        }
                    }
                }
                OutlinedTextField(
                    value = remark,
                    onValueChange = onRemarkInput,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = editable,
                    label = { Text("备注") },
                    placeholder = { Text("如：少辣、不要葱") },
                    singleLine = true,
                )
                Spacer(Modifier.height(4.dp))
                // Disabled while a toggle request is pending, so repeated taps cannot send
                // overlapping requests.
                TextButton(
                    onClick = onToggleSoldOut,
                    enabled = !soldOutInFlight,
                ) {
                    // The label follows item.available, so it flips only when the caller passes an
                    // updated item.
                    Text(if (item.available) "标记售罄" else "取消售罄")
                }
                // The error stays visible until the caller passes null.
                if (soldOutError != null) {
                    Text(
                        text = soldOutError,
                        modifier = Modifier.padding(start = 12.dp, bottom = 4.dp),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

/**
 * A null stockLimit gives 99, a limit of 150 gives 99, and a limit of 0 or less gives 1, so the +
 * and - bounds never cross.
 */
internal fun maxDishEditorQuantity(item: MenuItemUi): Int =
    (item.stockLimit ?: MAX_LINE_QUANTITY).coerceIn(1, MAX_LINE_QUANTITY)
