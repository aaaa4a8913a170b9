/*
 * Renders the reservation draft as form rows inside a caller's Column: date and session bar,
 * arrival time, contact, headcount, then table preference and note. Every value is read from the
 * draft and every edit leaves through its own callback, so the caller owns the draft and must pass
 * an updated one back for input to appear. Error messages come from state.draftErrors keyed by
 * ReservationField, and state.busy disables only the date bar and the stepper.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.common.QuantityStepper

/**
 * As a ColumnScope extension it can only be called inside a Column, and its rows stack as that
 * column's children.
 */
@Composable
internal fun ColumnScope.ReservationFormContent(
    draft: ReservationDraft,
    onDate: (String) -> Unit,
    onSession: (String) -> Unit,
    state: ReservationUiState,
    onArrivalTime: (String) -> Unit,
    onContactName: (String) -> Unit,
    onContactPhone: (String) -> Unit,
    onHeadcount: (Int) -> Unit,
    onTablePreference: (String) -> Unit,
    onNote: (String) -> Unit,
) {
ReservationDateSessionBar(
    date = draft.date,
    session = draft.session,
    onDate = onDate,
    onSession = onSession,
    enabled = !state.busy,
)

FormField(
    label = "到店时间（HH:mm）",
    value = draft.arrivalTime,
    onValueChange = onArrivalTime,
    error = state.draftErrors[ReservationField.ArrivalTime],
    keyboardType = KeyboardType.Text,
)

// Both fields take weight(1f), so they split the row's width equally after the 12dp gap.
Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    FormField(
        label = "联系人",
        value = draft.contactName,
        onValueChange = onContactName,
        modifier = Modifier.weight(1f),
        error = state.draftErrors[ReservationField.ContactName],
    )
    FormField(
        label = "联系电话",
        value = draft.contactPhone,
        onValueChange = onContactPhone,
        modifier = Modifier.weight(1f),
        error = state.draftErrors[ReservationField.ContactPhone],
        keyboardType = KeyboardType.Phone,
    )
}

Row(
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.Start,
) {
    Text(
        text = "人数",
        modifier = Modifier.width(64.dp),
        style = MaterialTheme.typography.bodyLarge,
    )
    // The click lambdas are remembered with draft as a key, so they are rebuilt whenever the draft
    // changes and read the current headcount: with headcount 4, decrease sends 3 and increase
    // sends 5.
    QuantityStepper(
        quantity = draft.headcount,
        onMinus = remember(onHeadcount, draft) { { onHeadcount(draft.headcount - 1) } },
        onPlus = remember(onHeadcount, draft) { { onHeadcount(draft.headcount + 1) } },
        enabled = !state.busy,
        min = 1,
        max = 999,
    )
    // A missing map entry gives null, so no error text is drawn at all.
    state.draftErrors[ReservationField.Headcount]?.let { err ->
        Text(
            text = err,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

// These optional fields get no draftErrors lookup.
Row(
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.Top,
) {
    FormField(
        label = "桌台偏好（可选）",
        value = draft.tablePreference,
        onValueChange = onTablePreference,
        modifier = Modifier.weight(1f),
    )
    FormField(
        label = "备注（可选）",
        value = draft.note,
        onValueChange = onNote,
        modifier = Modifier.weight(1f),
    )
}
}
