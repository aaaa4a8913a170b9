/*
 * Renders the body of a dialog for collecting a reservation deposit, letting the user pick between
 * a "native" channel and an "offline" channel. All editable state (channel, amount text, note)
 * lives in MutableState objects owned by the caller, so edits here write straight back to the
 * caller. The chips switch what is shown below them. Confirm then routes to onNative, or to
 * onOffline with an amount in cents and the trimmed note.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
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
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.common.filterChipColors
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * amountCents and amountError are not derived from amountText here; the caller must compute them
 * from the same amountText, or the confirm button and error display drift from what the field
 * shows.
 */
internal class CollectDepositDialogContent(
  private val detail: ReservationDto,
  private val amountError: String?,
  private val channel: MutableState<String>,
  private val amountText: MutableState<String>,
  private val note: MutableState<String>,
  private val onDismiss: () -> Unit,
  private val onNative: () -> Unit,
  private val onOffline: (Long, String) -> Unit,
  private val amountCents: Long?,
  private val busy: Boolean,
) {
  @Composable
  operator fun invoke() {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
      Text("\u6536\u53d6\u8ba2\u91d1", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
      // The expected deposit shown comes from detail.depositCents, which is also the fallback
      // amount for the offline confirm.
      Text(
        "\u9884\u8ba2\u5e94\u6536 " + Money.format(detail.depositCents),
        color = inkSecondary,
        style = MaterialTheme.typography.bodyMedium,
      )
      // Both chips read and write the one channel state, so at most one shows as selected.
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
          selected = channel.value == "native",
          onClick = { channel.value = "native" },
          label = { nativeChipLabel() },
          colors = filterChipColors(),
        )
        FilterChip(
          selected = channel.value == "offline",
          onClick = { channel.value = "offline" },
          label = { offlineChipLabel() },
          colors = filterChipColors(),
        )
      }
      // The else branch covers every value other than "native", so the offline fields also appear
      // if channel holds any other string.
      if (channel.value == "native") {
        Text(
          "\u751f\u6210\u5fae\u4fe1 Native \u4e8c\u7ef4\u7801\uff0c\u987e\u5ba2\u626b\u7801\u652f\u4ed8\uff1b\u5230\u8d26\u540e\u81ea\u52a8\u5237\u65b0\u4e3a\u5df2\u652f\u4ed8\u3002",
          color = inkSecondary,
          style = MaterialTheme.typography.bodySmall,
        )
      } else {
        OutlinedTextField(
          value = amountText.value,
          onValueChange = { amountText.value = it },
          label = { amountFieldLabel() },
          isError = amountError != null,
          supportingText = amountError?.let { error -> { AmountErrorText(error) } },
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
          value = note.value,
          onValueChange = { note.value = it },
          label = { noteFieldLabel() },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
        )
      }
      Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        TextButton(onClick = onDismiss) { dismissButtonLabel() }
        // For offline, a null amountCents falls back to the deposit, e.g. null with depositCents
        // 5000 sends 5000 and the trimmed note.
        Button(
          onClick = {
            if (channel.value == "native") onNative()
            else onOffline(amountCents ?: detail.depositCents, note.value.trim())
          },
          enabled = !busy && (channel.value == "native" || amountError == null),
        ) { ConfirmButtonContent(channel) }
      }
    }
  }
}
