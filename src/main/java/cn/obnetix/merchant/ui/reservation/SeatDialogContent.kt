/*
 * Renders the body of a seat-and-open-table dialog. The caller owns all state: it supplies the
 * pending dish count, the reservation, a shared checkbox state and the busy flag, and it receives
 * the outcome through two callbacks. Content() reads bringDishes.value, so a change to that state
 * recomposes the checkbox. While busy is true, every control is disabled.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * 落座开台 Dialog 的弹层内容。
 *
 * 有待带入的预点菜品时显示「带入预点菜品」勾选；底部为取消/确认落座按钮。
 */
internal class SeatDialogContent(
    val pendingDishes: Int,
    val detail: ReservationDto,
    val bringDishes: MutableState<Boolean>,
    val busy: Boolean,
    val onDismiss: () -> Unit,
    val onConfirm: (bringDishes: Boolean) -> Unit,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("落座开台", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
            Text(
                "落座后桌台变为「就餐中」并生成订单；预订转「已落座」，桌台占用保持。",
                color = inkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )

            // There are three cases. If pendingDishes is above zero, the checkbox row appears. If
            // it is zero but detail.dishes is non-empty (for example 0 pending and 3 dishes), only
            // the already-brought note appears. If both are empty, neither is shown.
            if (pendingDishes > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Ticking the box writes straight into the caller's MutableState. No local
                    // copy is kept, so the caller sees the choice immediately.
                    Checkbox(
                        checked = bringDishes.value,
                        onCheckedChange = { bringDishes.value = it },
                        enabled = !busy,
                    )
                    // weight(1f) lets the label column fill the width left after the checkbox.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("带入预点菜品（$pendingDishes 道）", style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "按当前菜单价计入订单；已带入过的菜品不会重复加。",
                            color = inkSecondary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            } else if (detail.dishes.isNotEmpty()) {
                Text(
                    "预点菜品已全部带入过，本次不会重复加菜。",
                    color = inkSecondary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }

            // spacedBy with Alignment.End pushes both buttons to the right edge, 8dp apart.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(onClick = onDismiss, enabled = !busy) { Text("取消") }
                // This passes whatever bringDishes holds, even when the checkbox is hidden because
                // pendingDishes is zero.
                Button(onClick = { onConfirm(bringDishes.value) }, enabled = !busy) {
                    Text("确认落座")
                }
            }
        }
    }
}
