/*
 * The custom meal deal picker: each group of the deal lists its dishes as chips with the group's
 * min/max beside its name and how many are picked. The selections live in the view model's
 * DealPickerUi; taps go out through onToggleOption (a full group ignores a further pick there), and
 * 加入购物车 is enabled only while every group holds between its min and max picks.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 自选套餐选菜弹窗：每组在最少 / 最多之间选够后才能加入购物车。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun DealPickerDialog(
    ui: DealPickerUi,
    onToggleOption: (groupId: String, menuItemId: String) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    PickerDialog("${ui.deal.name} · ${Money.format(ui.deal.priceCents)}", "加入购物车", ui.canConfirm, ui.loading, ui.error, onConfirm, onDismiss, onRetry) {
        ui.groups.forEach { group ->
            Text(
                "${group.name}（${dealRuleText(group)}，已选 ${ui.selectedCount(group.id)}）",
                style = MaterialTheme.typography.labelLarge,
                color = if (ui.isGroupSatisfied(group)) inkSecondary else MaterialTheme.colorScheme.error,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                group.options.forEach { option ->
                    FilterChip(
                        selected = ui.isSelected(group.id, option.menuItemId),
                        onClick = { onToggleOption(group.id, option.menuItemId) },
                        label = { Text(option.name) },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** 组规则说明：最少与最多相同时「选 N 样」，否则「选 min~max 样」。 */
internal fun dealRuleText(group: DealGroupUi): String =
    if (group.effectiveMin == group.effectiveMax) "选 ${group.effectiveMin} 样"
    else "选 ${group.effectiveMin}~${group.effectiveMax} 样"
