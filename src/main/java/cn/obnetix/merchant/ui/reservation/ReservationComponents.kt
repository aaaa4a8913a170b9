/*
 * Composables for reservation screens: a bar that steps and picks a date held as an ISO
 * `yyyy-MM-dd` string and chooses a lunch or dinner session, a legend of table status counts, a
 * grid of table cells that can toggle selection, and a dialog showing a deposit QR code decoded
 * from base64. The caller owns all state (date, session, selected table ids, deposit result) and
 * hears about changes through callbacks such as `onDate`, `onSession`, `onToggle` and `onClose`.
 * Only the date picker's visibility is kept locally. Private helpers at the end convert between
 * the date string and the UTC epoch millis that the Material date picker works in.
 */
package cn.obnetix.merchant.ui.reservation

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.obnetix.merchant.data.AvailabilityCountsDto
import cn.obnetix.merchant.data.AvailabilityDto
import cn.obnetix.merchant.data.NativeDepositResultDto
import cn.obnetix.merchant.data.TableAvailabilityDto
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.common.containerColor
import cn.obnetix.merchant.ui.common.contentColor
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.controlBorder
import cn.obnetix.merchant.ui.theme.inkSecondary
import cn.obnetix.merchant.ui.theme.statusIdleBg
import cn.obnetix.merchant.ui.theme.statusIdleFg
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

@Composable
fun ReservationDateSessionBar(
    date: String,
    session: String,
    onDate: (String) -> Unit,
    onSession: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showSessions: Boolean = true
) {
    // Only the dialog's open flag lives here; the chosen date comes back through `onDate`, and the
    // caller passes it in again as `date`.
    var showPicker by remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // `minusDays` yields null when `date` is not a parseable ISO date, so the click then does
        // nothing. `LocalDate` handles boundaries, so the first of a month steps back to the last
        // day of the month before.
        IconButton(onClick = { date.minusDays(1)?.let { onDate(it) } }, enabled = enabled) { Icon(Icons.Filled.ChevronLeft, "前一天") }
        OutlinedButton(onClick = { if (enabled) showPicker = true }, enabled = enabled) {
            Icon(Icons.Filled.DateRange, null, Modifier.size(18.dp)); Spacer(Modifier.width(6.dp))
            // When `dateLabel` returns the placeholder "—", the raw `date` string is shown instead
            // of the hint plus label.
            Text(if (ReservationStatus.dateLabel(date) == "—") date else ReservationStatus.dayHint(date) + " · " + ReservationStatus.dateLabel(date), style = MaterialTheme.typography.labelLarge)
        }
        IconButton(onClick = { date.plusDays(1)?.let { onDate(it) } }, enabled = enabled) { Icon(Icons.Filled.ChevronRight, "后一天") }
        Spacer(Modifier.weight(1f))
        if (showSessions) ReservationSessionPills(session, enabled, onSession)
    }
    if (showPicker) {
        // The date is turned into UTC-midnight millis so the picker preselects the same calendar
        // day whatever the device zone is. An unparseable date gives null, which means nothing is
        // preselected.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = date.toUtcMillisOrNull())
        // Confirming with nothing selected just closes the dialog. A selection is mapped back
        // through UTC, mirroring `toUtcMillisOrNull`, so the same day comes back as a string.
        DatePickerDialog(onDismissRequest = { showPicker = false }, confirmButton = {
            TextButton(onClick = { pickerState.selectedDateMillis?.let { onDate(it.toUtcDate()) }; showPicker = false }) { Text("确定") }
        }, dismissButton = { TextButton(onClick = { showPicker = false }) { Text("取消") } }) { DatePicker(pickerState) }
    }
}

@Composable
fun ReservationSessionPills(session: String, enabled: Boolean, onSession: (String) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // `onSession` receives "lunch" or "dinner"; the labels are for display only. A `session`
        // matching neither value leaves both pills unselected.
        listOf("lunch" to "午市", "dinner" to "晚市").forEach { (value, label) ->
            ReservationPill(label, session == value, { onSession(value) }, enabled)
        }
    }
}

@Composable
fun ReservationPill(label: String, selected: Boolean, onClick: () -> Unit, enabled: Boolean = true) {
    // Both border colors are transparent, so selection shows only through the container and label
    // colors.
    FilterChip(selected, onClick, { Text(label) }, enabled = enabled, shape = RoundedCornerShape(50), colors = FilterChipDefaults.filterChipColors(
        containerColor = statusIdleBg, labelColor = statusIdleFg, selectedContainerColor = brandContainer, selectedLabelColor = brandPrimary
    ), border = FilterChipDefaults.filterChipBorder(enabled, selected, borderColor = Color.Transparent, selectedBorderColor = Color.Transparent))
}

@Composable
fun AvailabilityLegend(counts: AvailabilityCountsDto?, remaining: Int?, modifier: Modifier = Modifier) {
    // Draws nothing when `counts` is null.
    if (counts == null) return
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        LegendPill("空闲", counts.free, ReservationStatus.tableTone("free"))
        LegendPill("占位", counts.held, ReservationStatus.tableTone("held"))
        LegendPill("已确认", counts.confirmed, ReservationStatus.tableTone("confirmed"))
        LegendPill("就餐中", counts.occupied, ReservationStatus.tableTone("occupied"))
    }
}

@Composable
private fun LegendPill(label: String, count: Int, tone: StatusTone) {
    StatusPill(text = "$label $count", tone = tone)
}

@Composable
fun AvailabilityGrid(availability: AvailabilityDto?, modifier: Modifier = Modifier, selectable: Boolean = false, selected: Set<String> = emptySet(), emptyHint: String = "暂无桌台数据", onToggle: (String) -> Unit = {}) {
    // A null result or an empty table list shows `emptyHint` instead of the grid.
    if (availability == null || availability.tables.isEmpty()) {
        Box(modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { Text(emptyHint, color = inkSecondary, style = MaterialTheme.typography.bodyMedium) }
        return
    }
    // Adaptive columns fit as many 92dp-minimum columns as the width allows. At 400dp wide with
    // 8dp gaps that makes 4 columns (4×92 + 3×8 = 392), since 5 would need 492.
    LazyVerticalGrid(columns = GridCells.Adaptive(92.dp), modifier = modifier, verticalArrangement = Arrangement.spacedBy(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Keying by `tableId` keeps each cell's identity when the list changes; Compose lazy keys
        // must be unique, so table ids must not repeat.
        items(availability.tables, key = { it.tableId }) { table -> AvailabilityCell(table, selectable, selected.contains(table.tableId), onToggle) }
    }
}

@Composable
private fun AvailabilityCell(table: TableAvailabilityDto, selectable: Boolean, selected: Boolean, onToggle: (String) -> Unit) {
    val tone = ReservationStatus.tableTone(table.status)
    // A cell is clickable only in selectable mode and when `canToggleTable` allows it. The current
    // selected flag is passed in so that rule can depend on it.
    val clickable = selectable && ReservationStatus.canToggleTable(table.status, selected)
    // Selected cells keep full color. In selectable mode, cells that cannot be toggled are dimmed
    // to 45% alpha. Outside selectable mode every cell keeps full color.
    val containerColor = when {
        selected -> tone.containerColor()
        selectable && !clickable -> tone.containerColor().copy(alpha = 0.45f)
        else -> tone.containerColor()
    }
    // Taps report only the table id; the caller must flip its membership in `selected`. With
    // `enabled` false the Surface ignores clicks.
    Surface(
        onClick = { onToggle(table.tableId) },
        enabled = clickable,
        modifier = Modifier.height(78.dp),
        shape = RoundedCornerShape(10.dp),
        color = containerColor,
        contentColor = tone.contentColor(),
        border = if (selected) BorderStroke(2.dp, brandPrimary) else BorderStroke(1.dp, controlBorder.copy(alpha = 0.35f))
    ) {
        Box(Modifier.padding(6.dp), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                // A blank table number falls back to a generic label so the cell never shows an
                // empty title.
                Text(table.tableNumber.ifBlank { "桌台" }, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, maxLines = 1)
                Text(ReservationStatus.tableStatusLabel(table.status), style = MaterialTheme.typography.labelSmall, maxLines = 1)
                // Capacity is shown only when positive.
                if (table.capacity > 0) Text("${table.capacity}人", style = MaterialTheme.typography.labelSmall, color = inkSecondary, maxLines = 1)
            }
            // The checkmark sits in the enclosing Box, so it overlays the top-right corner without
            // shifting the centered column.
            if (selected) Text("✓", Modifier.align(Alignment.TopEnd), color = brandPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun DepositQrDialog(result: NativeDepositResultDto?, polling: Boolean, pollError: String?, onClose: () -> Unit) {
    // Whether the dialog is visible is driven by the caller: it shows while `result` is non-null,
    // and dismissing only calls `onClose`.
    if (result == null) return
    val deposit = result.deposit
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // Turning off the platform default width lets the Surface take 60% of the screen width.
        Surface(Modifier.fillMaxWidth(0.6f), shape = MaterialTheme.shapes.large, color = cardColor, shadowElevation = 8.dp) {
            DepositQrDialogContent(deposit, result, polling, pollError, onClose)
        }
    }
}

@Composable
fun QrCodeImage(base64: String, modifier: Modifier = Modifier, contentDescription: String = "二维码", failureText: String = "二维码解析失败，请使用下方链接") {
    // Decoding is remembered per `base64` value, so it runs again only when the payload string
    // changes, not on every recomposition.
    val bitmap = remember(base64) { decodeBase64Png(base64) }
    // If decoding fails, an error text appears in a 120dp box in place of the image.
    if (bitmap != null) Image(bitmap.asImageBitmap(), contentDescription, modifier, contentScale = ContentScale.Fit) else {
        Box(modifier.padding(8.dp).fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            Text(failureText, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
    }
}

// Accepts plain base64 as well as a data URI ("...base64,<payload>").
private fun decodeBase64Png(raw: String): Bitmap? {
    // Blank input returns null before any decoding is tried.
    if (raw.isBlank()) return null
    // `substringAfter` falls back to `raw` itself, so a data URI loses everything up to "base64,",
    // while plain base64 is kept whole.
    val payload = raw.substringAfter("base64,", raw).trim()
    // Invalid base64 makes `Base64.decode` throw, which `runCatching` turns into null.
    // `decodeByteArray` returns null for bytes that are not an image.
    return runCatching { Base64.decode(payload, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }.getOrNull()
}

/**
 * Parses `yyyy-MM-dd` and returns null on any parse failure.
 */
private fun String.toUtcMillisOrNull() = runCatching { LocalDate.parse(this).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.getOrNull()
private fun Long.toUtcDate(): String = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate().toString()
/**
 * Both helpers return null for an unparseable string, so the arrow buttons skip `onDate`.
 */
private fun String.minusDays(days: Long) = runCatching { LocalDate.parse(this).minusDays(days).toString() }.getOrNull()
private fun String.plusDays(days: Long) = runCatching { LocalDate.parse(this).plusDays(days).toString() }.getOrNull()
