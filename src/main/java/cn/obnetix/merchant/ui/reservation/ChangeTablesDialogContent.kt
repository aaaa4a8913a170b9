/*
 * Renders the body of a dialog that moves a reservation to another date, meal session and set of
 * tables. The caller owns the date, session and table-selection states and the availability data.
 * This content writes to those states directly and calls onLoadAvailability whenever the date or
 * session changes. The selection is cleared on every such change, so tables picked for one session
 * never carry into another. Saving passes the chosen date, session and tables to onConfirm, and
 * the caller's busy and loading flags gate the controls.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.theme.inkSecondary

@Composable
internal fun ChangeTablesDialogContent(
    detail: ReservationDto,
    date: MutableState<String>,
    session: MutableState<String>,
    tableIds: MutableState<Set<String>>,
    availability: AvailabilityDto?,
    loading: Boolean,
    busy: Boolean,
    onLoadAvailability: (date: String, session: String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: (date: String, session: String, tableIds: Set<String>) -> Unit,
) {
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "改桌 / 改场次",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        // The date and session here come from detail, so they show where the reservation is now.
        // The table count reads the live selection, so it updates as tables are toggled.
        Text(
            "当前：${ReservationStatus.dateLabel(detail.reserveDate)} · " +
                    "${ReservationStatus.sessionLabel(detail.mealSession)} · 已选 ${tableIds.value.size} 桌",
            style = MaterialTheme.typography.bodyMedium,
            color = inkSecondary,
        )
        // Both handlers store the new value, clear the selection, then request availability. The
        // changed value is passed straight in alongside the other state, e.g. a new date goes with
        // the current session.
        ReservationDateSessionBar(
            date = date.value,
            session = session.value,
            onDate = {
                date.value = it
                tableIds.value = emptySet()
                onLoadAvailability(it, session.value)
            },
            onSession = {
                session.value = it
                tableIds.value = emptySet()
                onLoadAvailability(date.value, it)
            },
            enabled = !busy,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("目标场次可订桌（空闲/锁台）", style = MaterialTheme.typography.bodyMedium, color = inkSecondary)
            Spacer(Modifier.weight(1f))
            // The small spinner shows only while availability is being fetched.
            if (loading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            }
        }
        // While loading, the empty-grid text switches to a loading message, so an unfinished fetch
        // isn't reported as having no tables.
        AvailabilityGrid(
            availability = availability,
            modifier = Modifier
                .fillMaxWidth()
                .height(260.dp),
            selectable = true,
            selected = tableIds.value,
            emptyHint = if (loading) "加载中…" else "该场次没有可订桌台",
            onToggle = { id ->
                tableIds.value = if (id in tableIds.value) tableIds.value - id else tableIds.value + id
            },
        )
        Text(
            "已付订金的预订不能改桌/改场次（改期/改桌走「取消 + 重订」）；保存后旧桌释放、新桌按目标场次占用。",
            style = MaterialTheme.typography.labelSmall,
            color = inkSecondary,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onDismiss) { Text("取消") }
            // Saving needs at least one selected table, and it is blocked while a save or an
            // availability load is in progress.
            Button(
                onClick = { onConfirm(date.value, session.value, tableIds.value) },
                enabled = !busy && !loading && tableIds.value.isNotEmpty(),
            ) { Text("保存改桌") }
        }
    }
}
