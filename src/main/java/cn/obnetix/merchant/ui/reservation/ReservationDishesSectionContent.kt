/*
 * Shows the dishes of a reservation draft inside the caller's column. Each dish gets a row with a
 * quantity stepper and a remove button, followed by a divider, the total, an add button and any
 * validation error for the dishes field. The function keeps no state of its own. Quantity changes
 * and removals go out through onDishQty and onRemoveDish, keyed by menuItemId, and the add button
 * only sets the shared showDishPicker flag. Every control is disabled while state.busy is true.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.common.QuantityStepper
import cn.obnetix.merchant.ui.theme.inkSecondary

/** Content of the dishes section card in the reservation form: pre-ordered dishes, their total and the picker button. */
@Composable
internal fun ColumnScope.ReservationDishesSectionContent(
    draft: ReservationDraft,
    state: ReservationUiState,
    onDishQty: (String?, Int) -> Unit,
    onRemoveDish: (String?) -> Unit,
    showDishPicker: MutableState<Boolean>,
) {
    // With no dishes, only the hint text appears and the divider and total row are skipped, but
    // the add button and error text below still render.
    if (draft.dishes.isEmpty()) {
        Text(
            text = "还没点菜。预点菜会作为价格快照记在预订上，落座时可一键带入订单。",
            style = MaterialTheme.typography.bodySmall,
            color = inkSecondary,
        )
    } else {
        draft.dishes.forEach { dish ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = dish.itemName,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The line subtotal is computed here from price times quantity, for example
                    // 1250 cents × 3 gives 3750 cents, while the total row further down reads
                    // draft.dishTotalCents instead of summing these lines.
                    Text(
                        text = "${Money.format(dish.priceCents)} × ${dish.qty} = ${Money.format(dish.priceCents * dish.qty)}",
                        style = MaterialTheme.typography.labelSmall,
                        color = inkSecondary,
                    )
                }
                // Both callbacks send the absolute new quantity, computed from the current
                // dish.qty, so onDishQty receives a target value rather than a step.
                QuantityStepper(
                    dish.qty,
                    fun() { onDishQty(dish.menuItemId, dish.qty - 1) },
                    fun() { onDishQty(dish.menuItemId, dish.qty + 1) },
                    !state.busy,
                    0,
                    99,
                )
                // Removal is keyed by menuItemId alone, whatever the current quantity.
                IconButton(onClick = fun() { onRemoveDish(dish.menuItemId) }, enabled = !state.busy) {
                    Text("×")
                }
            }
        }
        HorizontalDivider()
        Row {
            Text("菜品合计", style = MaterialTheme.typography.bodyMedium, color = inkSecondary)
            // The weighted spacer takes the leftover width and pushes the total to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                Money.format(draft.dishTotalCents),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    // This only sets the flag to true, and the caller holding the same MutableState decides when
    // the picker shows.
    OutlinedButton(onClick = { showDishPicker.value = true }, enabled = !state.busy) {
        Text(text = "+ 添加菜品", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary)
    }
    // The error is looked up under ReservationField.Dishes, and when no entry exists nothing is
    // drawn.
    val error = state.draftErrors[ReservationField.Dishes]
    if (error != null) {
        Text(
            text = error,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.error,
        )
    }
}
