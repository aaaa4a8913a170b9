/*
 * Renders the form that confirms a member's reservation request: it shows the member's contact and
 * table preference, then lets staff pick date, session, headcount, deposit and tables, and hands
 * the result to onConfirm as a ConfirmPlan. The date, session, headcount, deposit text and table
 * selection all live in caller-owned MutableState objects, which this composable writes to
 * directly. Changing the date or session clears the table selection and asks the caller to reload
 * availability. The caller parses the deposit text and passes the outcome back as depositCents and
 * depositError.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.common.QuantityStepper
import cn.obnetix.merchant.ui.theme.inkSecondary

/** Body of the dialog that turns a member's reservation request into a confirmed plan. */
@Composable
internal fun ConfirmRequestedDialogContent(
  detail: ReservationDto,
  date: MutableState<String>,
  tableIds: MutableState<Set<String>>,
  onLoadAvailability: (String, String) -> Unit,
  session: MutableState<String>,
  busy: Boolean,
  availability: AvailabilityDto?,
  loading: Boolean,
  depositCents: Long?,
  headcount: MutableState<Int>,
  depositError: String?,
  depositText: MutableState<String>,
  onDismiss: () -> Unit,
  onConfirm: (ConfirmPlan) -> Unit,
) {
  Column(modifier = Modifier.padding(all = 20.dp), verticalArrangement = Arrangement.spacedBy(space = 12.dp)) {
    Text(text = "确认预订申请", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    // A blank table preference is shown as a fixed placeholder word rather than an empty gap.
    Text(text = "会员提交：" + detail.contactName + " " + detail.contactPhone + " · 偏好 " + when {
        detail.tablePreference.isBlank() -> "无"
        else -> detail.tablePreference
    }, style = MaterialTheme.typography.bodySmall, color = inkSecondary)
    ReservationDateSessionBar(
      date.value,
      session.value,
      { it: String ->
        date.value = it
        // The old selection is cleared before reloading because its table ids came from the
        // previous date's availability. The reload uses the new date with the current session.
        tableIds.value = emptySet()
        onLoadAvailability(it, session.value)
      },
      { it: String ->
        session.value = it
        // Same order as for a date change: clear the tables, then reload using the current date
        // and the new session.
        tableIds.value = emptySet()
        onLoadAvailability(date.value, it)
      },
      enabled = !busy,
    )
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(space = 12.dp)) {
      Text(text = "人数", style = MaterialTheme.typography.bodyLarge)
      // Decrement is coerced so the count never goes below 1, so pressing minus at 1 leaves it at
      // 1. The limits 1 and 999 are also passed to the stepper.
      QuantityStepper(
        headcount.value,
        { headcount.value = (headcount.value - 1).coerceAtLeast(1) },
        { headcount.value = headcount.value + 1 },
        !busy,
        1,
        999,
      )
      Spacer(modifier = Modifier.weight(1f))
      // Only the raw text is stored here. When depositError is non-null, the field turns red and
      // shows the message as supporting text.
      OutlinedTextField(
        value = depositText.value,
        onValueChange = { it: String -> depositText.value = it },
        modifier = Modifier.width(width = 200.dp),
        label = { Text("订金（元）") },
        supportingText = depositError?.let { error ->
          { Text(text = error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
        },
        isError = depositError != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(
        text = "选择桌台（仅空闲，已选 " + tableIds.value.size + " 桌）",
        style = MaterialTheme.typography.bodyMedium,
        color = inkSecondary,
      )
      Spacer(modifier = Modifier.weight(1f))
      if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
      }
    }
    // The grid is selectable, and its empty-state text depends on whether a load is still in
    // progress.
    AvailabilityGrid(
      availability,
      Modifier.fillMaxWidth().height(height = 240.dp),
      true,
      tableIds.value,
      if (loading) "加载中…" else "当天没有可订桌台",
      { id: String ->
        val cur = tableIds.value
        // Tapping toggles membership: with {A} selected, tapping A gives {} and tapping B gives
        // {A, B}.
        tableIds.value = when {
          cur.contains(id) -> cur - id
          else -> cur + id
        }
      },
    )
    // A null deposit and a zero deposit both take the no-deposit branch, which explains that the
    // booking goes straight to confirmed.
    if (depositCents != null && depositCents > 0L) {
      Text(
        text = "确认后有订金：预订转「待确认」，等待收款；收款成功才变「已确认」。",
        style = MaterialTheme.typography.labelSmall,
        color = inkSecondary,
      )
    } else {
      Text(
        text = "订金为 0：确认后直接变「已确认」。",
        style = MaterialTheme.typography.labelSmall,
        color = inkSecondary,
      )
    }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(space = 8.dp, alignment = Alignment.End)) {
      TextButton(onClick = onDismiss) {
        Text("取消")
      }
      // A null deposit is sent as 0L, matching the hint above. Confirm is enabled only when the
      // dialog is idle, availability has loaded, at least one table is selected and the deposit is
      // valid.
      Button(
        onClick = { onConfirm(ConfirmPlan(date.value, session.value, headcount.value, tableIds.value, depositCents ?: 0L)) },
        enabled = !busy && !loading && !tableIds.value.isEmpty() && depositError == null,
      ) {
        Text("确认")
      }
    }
  }
}
