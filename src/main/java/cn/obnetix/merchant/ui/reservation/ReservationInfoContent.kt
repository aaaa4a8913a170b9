/*
 * Builds the body of a reservation detail view as a column-scoped composable lambda, emitting one
 * labelled row per reservation field. Core fields always appear, while member, preference, note
 * and reason rows appear only when present or non-blank.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * Returns the content as a lambda rather than drawing it directly, so a caller can pass it into a
 * column-scoped slot; nothing renders until that lambda is invoked.
 */
internal fun reservationInfoContent(
    effective: String,
    detail: ReservationDto,
    tableText: String,
): @Composable ColumnScope.() -> Unit = {
    InfoRow("状态", ReservationStatus.label(effective))
    InfoRow(
        "日期/市别",
        "${ReservationStatus.dateLabel(detail.reserveDate)} · ${ReservationStatus.sessionLabel(detail.mealSession)}",
    )
    InfoRow("到店时间", detail.arrivalTime)
    InfoRow("人数", "${detail.headcount} 人")
    InfoRow("联系人", "${detail.contactName}  ${detail.contactPhone}")
    InfoRow("桌台", "$tableText（${detail.tables.size} 桌）")
    InfoRow("来源", ReservationStatus.sourceLabel(detail.source))
    detail.member?.let { m ->
        InfoRow("会员", m.phone.ifBlank { m.id })
    }
    if (detail.tablePreference.isNotBlank()) InfoRow("桌台偏好", detail.tablePreference)
    if (detail.note.isNotBlank()) InfoRow("备注", detail.note)
    if (detail.rejectReason.isNotBlank()) InfoRow("拒绝原因", detail.rejectReason)
    if (detail.cancelReason.isNotBlank()) InfoRow("取消原因", detail.cancelReason)
    if (effective == "pending" && detail.holdExpiresAt != null) {
        // The hold deadline appears only when the effective status is "pending", so a leftover
        // holdExpiresAt on any other status stays hidden.
        InfoRow("保留至", beijingLabel(detail.holdExpiresAt))
    }
    if (detail.isRequested) {
        // The hint for requested reservations always comes after all the rows, in secondary ink
        // and small label style.
        Text(
            text = "会员在小程序提交的申请：确认后可改日期/市别/人数/桌台/订金；拒绝需填原因。",
            color = inkSecondary,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
