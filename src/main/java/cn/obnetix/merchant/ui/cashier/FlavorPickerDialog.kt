/*
 * The flavour picker for one dish: each flavour group lists its options as chips, with the group's
 * rule beside its name (single, multi, or exactly N for a fixed-count group). The picker state
 * lives in the view model; every tap goes out through onSelectOption, and 确定 is enabled only while
 * FlavorPickerUi.canConfirm holds. A failed load shows the error with a retry.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 口味选择弹窗：按组选口味，满足各组规则后才能确定加入购物车。 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlavorPickerDialog(
    ui: FlavorPickerUi,
    onSelectOption: (groupId: String, optionId: String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    PickerDialog("${ui.item.name} · 选口味", "确定", ui.canConfirm, ui.loading, ui.error, onConfirm, onCancel, onRetry) {
        ui.groups.forEach { group ->
            Text(
                "${group.name}（${flavorRuleText(group)}）",
                style = MaterialTheme.typography.labelLarge,
                color = inkSecondary,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                group.options.forEach { option ->
                    FilterChip(
                        selected = ui.isSelected(group.id, option.id),
                        onClick = { onSelectOption(group.id, option.id) },
                        label = {
                            Row {
                                Text(option.name)
                                if (option.priceAdjustCents != 0L) {
                                    Text((if (option.priceAdjustCents > 0L) " +" else " ") + Money.format(option.priceAdjustCents), color = brandPrimary)
                                }
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
        }
        Text(
            "单价 ${Money.format(ui.unitPriceCents)}",
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium,
            color = brandPrimary,
        )
    }
}

/** 口味与自选套餐弹窗的外框：加载中、失败可重试，或 [content]；[confirmLabel] 仅在 [canConfirm] 时可点。 */
@Composable
internal fun PickerDialog(
    title: String,
    confirmLabel: String,
    canConfirm: Boolean,
    loading: Boolean,
    error: String?,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = canConfirm) { Text(confirmLabel) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                when {
                    loading -> LoadingBox()
                    error != null -> {
                        Text(error, color = MaterialTheme.colorScheme.error)
                        TextButton(onClick = onRetry) { Text("重试") }
                    }
                    else -> content()
                }
            }
        },
    )
}

/** 组规则说明：固定数量组「选 N 项」，多选「可多选」，否则「单选」。 */
internal fun flavorRuleText(group: FlavorGroupUi): String = when {
    group.fixedCount > 0 -> "选 ${group.fixedCount} 项"
    group.selectType == "multi" -> "可多选"
    else -> "单选"
}
