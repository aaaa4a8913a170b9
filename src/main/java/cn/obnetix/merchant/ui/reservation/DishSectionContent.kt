/*
 * Renders a reservation's pre-ordered dishes into the caller's column. An empty list shows only a
 * placeholder line. Otherwise a header row shows the progress count and the summed total, then
 * each dish gets a row ending in a pill, a confirm button or nothing. The button only reports the
 * reservation and dish ids through onConfirmDish, and what the row shows comes from the detail,
 * effective status and state passed in.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.theme.inkSecondary

/** Pre-ordered dishes section: progress, total and one row per dish with its confirm action. */
@Composable
internal fun ColumnScope.DishSectionContent(
    detail: ReservationDto,
    dishProgress: Pair<Int, Int>?,
    effective: String,
    onConfirmDish: (String, String) -> Unit,
    state: ReservationUiState,
) {
    if (detail.dishes.isEmpty()) {
        Text("没有预点菜品", color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
    } else {
        Row {
            // Shows first over second of dishProgress, and falls back to 0/0 when the pair is
            // null.
            Text(
                "确认进度 ${dishProgress?.first ?: 0}/${dishProgress?.second ?: 0}",
                color = inkSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            // The weighted spacer takes all the free width, so the total is pushed to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            // Sums each dish's own totalCents rather than recomputing price times quantity, so
            // dishes of 1200 and 800 cents show Money.format(2000).
            Text(
                "合计 ${Money.format(detail.dishes.sumOf { it.totalCents })}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        HorizontalDivider()
        detail.dishes.forEach { dish ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight gives the text column the leftover width, so the pill or button keeps its
                // natural size and long names are cut with an ellipsis.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "${dish.itemName} × ${dish.qty}",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        "${Money.format(dish.priceCents)} / 份 · ${Money.format(dish.totalCents)}",
                        color = inkSecondary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                when {
                    // Checked first, so a confirmed dish shows the pill even when the status would
                    // allow confirming.
                    dish.isConfirmed -> StatusPill("已确认", StatusTone.IDLE)
                    // Only the effective status varies here, so every unconfirmed dish gets the
                    // same answer.
                    ReservationStatus.canConfirmDish(
                        effective,
                        false,
                    ) -> {
                        // Taps are disabled while state.busy is true.
                        OutlinedButton(
                            onClick = { onConfirmDish(detail.id, dish.id) },
                            enabled = !state.busy,
                        ) { Text("确认") }
                    }

                    else -> Unit
                }
            }
        }
    }
}
