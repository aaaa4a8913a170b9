/*
 * Renders the deposit part of a reservation form inside a column: an amount field bound to the
 * draft's deposit text, then a clear button and a fixed hint. Edits and clearing go back only
 * through callbacks, and the busy flag disables both controls.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.R
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * As a ColumnScope extension it can only be placed in a Column; cap is passed unchanged to
 * DepositSupportingText.
 */
@Composable
internal fun ColumnScope.DepositSectionContent(
    draft: ReservationDraft,
    state: ReservationUiState,
    onDepositText: (String) -> Unit,
    cap: Long,
    onClearDeposit: () -> Unit,
) {
    OutlinedTextField(
        value = draft.depositText,
        onValueChange = onDepositText,
        enabled = !state.busy,
        isError = state.draftErrors[ReservationField.Deposit] != null,
        label = { Text(stringResource(R.string.reservation_create_deposit_label)) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        supportingText = { DepositSupportingText(state, cap, draft) },
    )
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedButton(
            onClick = onClearDeposit,
            enabled = !state.busy,
        ) {
            Text(stringResource(R.string.reservation_create_deposit_clear))
        }
        // Takes the free width, pushing the hint to the row's end.
        Spacer(Modifier.weight(1f))
        // Hard-coded text, unlike the resource labels, so it is not localized.
        Text(
            text = "保存后为「待确认」；确认时无订金直接成立，有订金等收款。",
            style = MaterialTheme.typography.labelSmall,
            color = inkSecondary,
        )
    }
}
