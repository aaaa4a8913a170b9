/*
 * Builds the action bar on the reservation detail screen. It is a horizontally scrolling row of
 * buttons, and each button appears only when a ReservationStatus check allows that action. Most
 * buttons do no work themselves: they set a MutableState flag that the caller owns to true. The
 * invites button calls onOpenInvites instead. Every button is disabled while uiState.busy is set.
 * A hint line follows the row when none of the checked actions applies.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Every action check takes effective, except complete, which takes detail.status. The function
 * only ever sets the flags to true, so clearing them is up to their owner.
 */
@Composable
internal fun ReservationDetailSectionActions(
    effective: String,
    detail: ReservationDto,
    showInviteEntry: Boolean,
    showConfirm: MutableState<Boolean>,
    showPendingConfirm: MutableState<Boolean>,
    uiState: ReservationUiState,
    showReject: MutableState<Boolean>,
    showCancel: MutableState<Boolean>,
    showChangeTables: MutableState<Boolean>,
    onLoadConfirmAvailability: (String, String) -> Unit,
    showSeat: MutableState<Boolean>,
    showNoShow: MutableState<Boolean>,
    showComplete: MutableState<Boolean>,
    onOpenInvites: () -> Unit
) {
    // Horizontal scrolling lets a long set of buttons run past the screen width instead of
    // wrapping or being squeezed.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
            if (ReservationStatus.canConfirm(effective)) {
                // One confirm button feeds two flags. A reservation for which isRequested is
                // true sets showConfirm, and any other sets showPendingConfirm. The label is built
                // from detail, so its text can vary with the reservation.
                Button(
                    onClick = {
                        if (detail.isRequested) {
                            showConfirm.value = true
                        } else {
                            showPendingConfirm.value = true
                        }
                    },
                    enabled = !uiState.busy
                ) { reservationConfirmLabel(detail) }
            }
            if (ReservationStatus.canReject(effective)) {
                OutlinedButton(onClick = { showReject.value = true }, enabled = !uiState.busy) {
                    reservationRejectLabel()
                }
            }
            if (ReservationStatus.canCancel(effective)) {
                OutlinedButton(onClick = { showCancel.value = true }, enabled = !uiState.busy) {
                    reservationCancelLabel()
                }
            }
            // Besides the status, this check also takes the deposit status.
            if (ReservationStatus.canChangeTables(effective, detail.depositStatus)) {
                OutlinedButton(
                    onClick = {
                        showChangeTables.value = true
                        onLoadConfirmAvailability(
                            ReservationStatus.dateLabel(detail.reserveDate),
                            detail.mealSession
                        )
                    },
                    enabled = !uiState.busy
                ) { reservationChangeTablesLabel() }
            }
            // Seating also depends on how many tables the reservation holds.
            if (ReservationStatus.canSeat(effective, detail.tables.size)) {
                Button(
                    onClick = { showSeat.value = true },
                    enabled = !uiState.busy
                ) { reservationSeatLabel() }
            }
            if (ReservationStatus.canNoShow(effective)) {
                OutlinedButton(
                    onClick = { showNoShow.value = true },
                    enabled = !uiState.busy
                ) { reservationNoShowLabel() }
            }
            if (ReservationStatus.canComplete(detail.status)) {
                Button(
                    onClick = { showComplete.value = true },
                    enabled = !uiState.busy
                ) { reservationCompleteLabel() }
            }
            // Both the caller's showInviteEntry and the status check must pass.
            if (showInviteEntry && ReservationStatus.canManageInvites(effective)) {
                OutlinedButton(
                    onClick = onOpenInvites,
                    enabled = !uiState.busy
                ) { reservationInvitesLabel() }
            }
        }
        // Hint shown when none of the main actions is available
        if (
            !ReservationStatus.canConfirm(effective)
            && !ReservationStatus.canCancel(effective)
            && !ReservationStatus.canSeat(effective, detail.tables.size)
            && !ReservationStatus.canComplete(detail.status)
            && !(showInviteEntry && ReservationStatus.canManageInvites(effective))
        ) {
            // This sits after the Row, not inside it, so it shows below the buttons and does not
            // scroll with them.
            Text(
                text = "当前状态没有可执行的动作",
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
}
