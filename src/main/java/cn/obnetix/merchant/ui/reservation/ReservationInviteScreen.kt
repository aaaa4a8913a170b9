/*
 * The invites and guests page of one reservation (宴席版). ReservationInviteRoute opens the invites
 * on entry and closes them on leave. The left card creates invites and lists them through
 * ReservationInviteSectionContent (one InviteRow each: status, expiry, QR, copy share text or the
 * mini-program path, revoke after a confirmation). The right card adds guests and lists them with
 * their seat and RSVP: assign a table and seat, clear it, delete, or make a login-free guest link,
 * shown in a dialog until it is copied or closed. Form fields are local states; writes go to the
 * view model, which checks them and reports through notice / actionError.
 */
package cn.obnetix.merchant.ui.reservation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.obnetix.merchant.data.ReservationGuestViewDto
import cn.obnetix.merchant.data.ReservationInviteDto
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.common.filterChipColors
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 邀请函与好友页：进入时加载邀请函与好友，离开时清掉。 */
@Composable
fun ReservationInviteRoute(
    viewModel: ReservationViewModel,
    reservationId: String,
    onBack: () -> Unit,
) {
    // The state is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below its active state. Every new ReservationUiState recomposes the whole page.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The effect is keyed on reservationId. When the id changes, onDispose runs closeInvites for
    // the old reservation before openInvites runs for the new one. Leaving the screen also runs
    // closeInvites.
    DisposableEffect(reservationId) {
        viewModel.openInvites(reservationId)
        onDispose { viewModel.closeInvites() }
    }
    val context = LocalContext.current
    // This holds the text of the local copy notice. It is set by the copy actions and cleared when
    // that notice is dismissed, separately from the view model's notice.
    val copied = remember { mutableStateOf("") }
    // This holds the invite waiting for revoke confirmation. While it is non-null, the
    // confirmation dialog at the bottom of this route is shown.
    val revoking = remember { mutableStateOf<ReservationInviteDto?>(null) }
    // The detail is used only when it belongs to this reservationId, so a detail left over from
    // another reservation never fills the header or the invite texts.
    val detail = state.detail?.takeIf { it.id == reservationId }
    // With no matching detail this becomes an empty string, and that empty value is passed on to
    // the header and the share texts.
    val tableText = detail?.let { viewModel.tableLabel(it, state.tableNumbers) }.orEmpty()
    // Each option's label prefers the number from state.tableNumbers and falls back to the table's
    // own tableNumber. For example, an id mapped to "A3" shows "A3", and an unmapped id shows
    // it.tableNumber.
    val tables = detail?.tables.orEmpty().map { SeatTableOption(it.tableId, state.tableNumbers[it.tableId] ?: it.tableNumber) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Column(Modifier.weight(1f)) {
                    Text("邀请函与好友", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                    // The subtitle line appears only once a matching detail is present. It joins
                    // the contact, the invitation date, the session and the table text.
                    detail?.let {
                        Text(
                            "${it.contactName} · ${ReservationStatus.invitationDateLabel(it.reserveDate)} " +
                                "${ReservationStatus.sessionLabel(it.mealSession)} · $tableText",
                            style = MaterialTheme.typography.labelMedium,
                            color = inkSecondary,
                        )
                    }
                }
                IconButton(onClick = viewModel::refreshInvites) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
            }
            // The view model's notice and the local copy notice are independent. Both can be on
            // screen at once, and each is dismissed on its own.
            state.notice?.let { TransferNotice(it, viewModel::dismissMessages) }
            if (copied.value.isNotEmpty()) TransferNotice(copied.value) { copied.value = "" }
            // The action error's button only dismisses the messages, which is why it is labelled
            // 关闭 instead of offering a retry.
            state.actionError?.let { RetryBanner(message = it, onRetry = viewModel::dismissMessages, actionLabel = "关闭") }
            // At most one load error banner is shown. When both errors are present, the invites
            // error wins, and its retry calls refreshInvites.
            listOfNotNull(state.invitesError, state.guestsError).firstOrNull()?.let {
                RetryBanner(message = it, onRetry = viewModel::refreshInvites)
            }
            // The two cards sit in equal-weight columns. Each column has its own scroll state, so
            // they scroll independently.
            Row(
                Modifier.fillMaxSize().padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SectionCard(title = "生成邀请函") {
                        // The form's six fields are forwarded unchanged, together with this
                        // route's reservationId.
                        InviteForm(busy = state.busy) { title, host, message, showDishes, showSeat, days ->
                            viewModel.createInvite(reservationId, title, host, message, showDishes, showSeat, days)
                        }
                    }
                    SectionCard(title = "邀请函") {
                        // The call returns a function, which is then invoked with this, the
                        // receiver of the SectionCard content. latestUsableId is the first usable
                        // invite in list order, or null when none is usable.
                        ReservationInviteSectionContent(
                            state = state,
                            dateText = detail?.let { ReservationStatus.invitationDateLabel(it.reserveDate) },
                            timeText = detail?.arrivalTime.orEmpty(),
                            sessionText = detail?.let { ReservationStatus.sessionLabel(it.mealSession) }.orEmpty(),
                            tableText = tableText,
                            context = context,
                            copied = copied,
                            onRefresh = viewModel::refreshInvites,
                            revoking = revoking,
                            latestUsableId = state.invites.firstOrNull { ReservationInvite.isUsable(it) }?.id,
                        )(this)
                    }
                }
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    SectionCard(title = "添加好友") {
                        // added is true only while the notice text is exactly "已添加好友". Clearing
                        // GuestForm depends on that exact string.
                        GuestForm(tables = tables, busy = state.busy, added = state.notice == "已添加好友") { name, phone, tableId, seat, note ->
                            viewModel.addGuest(reservationId, name, phone, tableId, seat, note)
                        }
                    }
                    SectionCard(title = "好友（${state.guests.size}）") {
                        // The empty-list text depends on guestsLoading, so the page shows loading
                        // text instead of "no guests" while a fetch runs.
                        if (state.guests.isEmpty()) {
                            Text(
                                if (state.guestsLoading) "加载中…" else "还没有好友。",
                                style = MaterialTheme.typography.bodyMedium,
                                color = inkSecondary,
                            )
                        }
                        // A divider goes between rows but not above the first. key(view.guest.id)
                        // keeps each row's remembered editing state tied to its guest when guests
                        // are removed or reordered.
                        state.guests.forEachIndexed { index, view ->
                            if (index > 0) HorizontalDivider()
                            key(view.guest.id) {
                                GuestRow(
                                    view = view,
                                    tables = tables,
                                    busy = state.busy,
                                    onAssign = { tableId, seat -> viewModel.assignSeat(reservationId, view.guest.id, tableId, seat) },
                                    onDelete = { viewModel.deleteGuest(reservationId, view.guest.id) },
                                    onLink = { viewModel.guestInvite(view.guest.id) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming clears revoking before calling revokeInvite, so the dialog closes at once.
    // Cancelling or dismissing only clears it, and nothing is sent.
    revoking.value?.let { invite ->
        AlertDialog(
            onDismissRequest = { revoking.value = null },
            title = { Text("撤销邀请函") },
            text = { Text("撤销后「${invite.title}」的链接和小程序码都不能再打开。") },
            confirmButton = {
                TextButton(onClick = {
                    revoking.value = null
                    viewModel.revokeInvite(reservationId, invite.id)
                }) { Text("确认撤销") }
            },
            dismissButton = { TextButton(onClick = { revoking.value = null }) { Text("取消") } },
        )
    }
    // The dialog stays up while state.guestLink is non-null. Copying writes the clipboard, sets
    // the local notice and then calls consumeGuestLink. Closing or dismissing only calls
    // consumeGuestLink.
    state.guestLink?.let { link ->
        AlertDialog(
            onDismissRequest = viewModel::consumeGuestLink,
            title = { Text("${link.guestName} 的免登录链接") },
            text = { Text(link.link) },
            confirmButton = {
                TextButton(onClick = {
                    copyToClipboard(context, "好友链接", link.link)
                    copied.value = "已复制好友链接"
                    viewModel.consumeGuestLink()
                }) { Text("复制链接") }
            },
            dismissButton = { TextButton(onClick = viewModel::consumeGuestLink) { Text("关闭") } },
        )
    }
}

/** 新邀请函表单：标题、宴请人、寄语、是否展示菜品/座位、有效天数。 */
@Composable
private fun InviteForm(busy: Boolean, onCreate: (String, String, String, Boolean, Boolean, Int) -> Unit) {
    // These fields live only in this composable. Nothing here resets them after an invite is
    // created, so they keep their values for the next invite.
    val title = remember { mutableStateOf("") }
    val host = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val showDishes = remember { mutableStateOf(false) }
    // The seat checkbox starts checked and the dishes checkbox starts unchecked. The validity
    // field starts at "7".
    val showSeat = remember { mutableStateOf(true) }
    val days = remember { mutableStateOf("7") }
    OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("邀请函标题") }, singleLine = true)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(host.value, { host.value = it }, Modifier.weight(1f), label = { Text("宴请人") }, singleLine = true)
        // Only digits are kept, so typing "1a4" leaves "14". An empty field is still possible.
        OutlinedTextField(days.value, { days.value = it.filter(Char::isDigit) }, Modifier.width(140.dp), label = { Text("有效天数") }, singleLine = true)
    }
    OutlinedTextField(message.value, { message.value = it }, Modifier.fillMaxWidth(), label = { Text("寄语（可选）") })
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(showDishes.value, { showDishes.value = it })
        Text("展示菜品")
        Checkbox(showSeat.value, { showSeat.value = it })
        Text("展示座位")
    }
    Button(
        onClick = { onCreate(title.value, host.value, message.value, showDishes.value, showSeat.value, days.value.toIntOrNull() ?: 0) },
        enabled = !busy,
    ) { Text("生成邀请函") }
}

/** 新好友表单：姓名、手机、可选桌台 + 座位号、备注。 */
@Composable
private fun GuestForm(tables: List<SeatTableOption>, busy: Boolean, added: Boolean, onAdd: (String, String, String?, String, String) -> Unit) {
    // A null tableId means no table is chosen. The seat text can be filled in independently of it.
    val name = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val tableId = remember { mutableStateOf<String?>(null) }
    val seat = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // 添加成功后才清空表单；被拒时保留已填内容。
    LaunchedEffect(added) {
        // The effect re-runs on each change of added, and only the change to true clears the
        // fields. It also resets the table choice to null.
        if (added) { name.value = ""; phone.value = ""; tableId.value = null; seat.value = ""; note.value = "" }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(name.value, { name.value = it }, Modifier.weight(1f), label = { Text("好友姓名") }, singleLine = true)
        OutlinedTextField(phone.value, { phone.value = it }, Modifier.weight(1f), label = { Text("好友手机") }, singleLine = true)
    }
    // SeatPicker writes into this form's own tableId and seat states, so whatever is picked is
    // what the add button sends.
    SeatPicker(tables, tableId, seat)
    OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth(), label = { Text("好友备注（可选）") }, singleLine = true)
    // The raw strings are sent without trimming. The table id can be null while the seat text is
    // non-empty.
    Button(
        onClick = {
            onAdd(name.value, phone.value, tableId.value, seat.value, note.value)
        },
        enabled = !busy,
    ) { Text("添加好友") }
}

/** 桌台 chip（再点一次取消）+ 座位号。 */
@Composable
private fun SeatPicker(tables: List<SeatTableOption>, tableId: MutableState<String?>, seat: MutableState<String>) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // One MutableState holds the chosen id, so at most one chip is selected. Clicking a
        // different chip moves the selection to it.
        tables.forEach { option ->
            FilterChip(
                selected = tableId.value == option.tableId,
                onClick = { tableId.value = if (tableId.value == option.tableId) null else option.tableId },
                label = { Text(option.label) },
                colors = filterChipColors(),
            )
        }
        // Unlike the validity field, the seat number is free text with no filtering.
        OutlinedTextField(seat.value, { seat.value = it }, Modifier.width(140.dp), label = { Text("座位号") }, singleLine = true)
    }
}

/** 好友一行：姓名、手机、座位与回执；排座 / 清座 / 删除 / 免登录链接。 */
@Composable
private fun GuestRow(
    view: ReservationGuestViewDto,
    tables: List<SeatTableOption>,
    busy: Boolean,
    onAssign: (String?, String) -> Unit,
    onDelete: () -> Unit,
    onLink: () -> Unit,
) {
    // The editor open flag is remembered per row. It survives list changes because the caller keys
    // each row on the guest id.
    val editing = remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text("${view.guest.name}  ${view.guest.phone}", style = MaterialTheme.typography.bodyMedium)
            Text(ReservationInvite.seatText(view), color = inkSecondary, style = MaterialTheme.typography.labelSmall)
        }
        StatusPill(ReservationInvite.rsvpLabel(view.guest.rsvp), StatusTone.IDLE)
        TextButton(onClick = { editing.value = !editing.value }, enabled = !busy) { Text("排座") }
        // The clear-seat button appears only for a guest with a table. It sends a null table and
        // an empty seat.
        if (view.guest.tableId != null) TextButton(onClick = { onAssign(null, "") }, enabled = !busy) { Text("清座") }
        TextButton(onClick = onLink, enabled = !busy) { Text("链接") }
        TextButton(onClick = onDelete, enabled = !busy) { Text("删除") }
    }
    if (editing.value) {
        // The editor starts from the guest's current table, or else the first option, or null when
        // there are no tables. These states are dropped when the editor closes, so reopening it
        // reads the guest's seat afresh.
        val tableId = remember { mutableStateOf(view.guest.tableId ?: tables.firstOrNull()?.tableId) }
        val seat = remember { mutableStateOf(view.guest.seatLabel) }
        SeatPicker(tables, tableId, seat)
        // The editor closes before onAssign is called, so the row shows the plain view again while
        // the assignment is processed.
        Button(
            onClick = {
                editing.value = false
                onAssign(tableId.value, seat.value)
            },
            enabled = !busy,
        ) { Text("保存座位") }
    }
}

/** 邀请函一行：标题、状态、有效期；可展示小程序码；复制文案 / 复制路径 / 撤销。 */
@Composable
internal fun InviteRow(
    invite: ReservationInviteDto,
    busy: Boolean,
    resDateTimeText: String,
    sessionText: String,
    tableText: String,
    onCopyText: (String) -> Unit,
    onCopyLink: (String) -> Unit,
    onRefresh: () -> Unit,
    onRevokeClick: () -> Unit,
    canShowQr: Boolean,
) {
    // usable sets the pill's tone and enables both copy buttons. Revoke also needs it.
    val usable = ReservationInvite.isUsable(invite)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(invite.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            StatusPill(ReservationInvite.statusLabel(invite), if (usable) StatusTone.IDLE else StatusTone.MUTED)
        }
        Text(ReservationInvite.expiresLabel(invite), color = inkSecondary, style = MaterialTheme.typography.labelSmall)
        if (canShowQr) {
            // A Ready state shows the image decoded from base64. Failed shows its message with a
            // retry that calls onRefresh, and Unavailable renders nothing.
            when (val qr = ReservationInvite.qrState(invite)) {
                is ReservationInvite.QrState.Ready -> QrCodeImage(qr.base64, Modifier.width(160.dp), contentDescription = "小程序码")
                is ReservationInvite.QrState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("小程序码暂不可用：${qr.message}", color = inkSecondary, style = MaterialTheme.typography.labelSmall)
                    TextButton(onClick = onRefresh) { Text("重试") }
                }
                ReservationInvite.QrState.Unavailable -> Unit
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { onCopyText(ReservationInvite.shareText(invite, resDateTimeText, sessionText, tableText)) },
                enabled = usable,
            ) { Text("复制邀请文案") }
            // The copied path is built from the invite's token alone.
            OutlinedButton(onClick = { onCopyLink(ReservationInvite.link(invite.token)) }, enabled = usable) { Text("复制小程序路径") }
            // Revoke is blocked while the view model is busy, but the copy buttons are not.
            TextButton(onClick = onRevokeClick, enabled = usable && !busy) { Text("撤销") }
        }
    }
}

/** 写入系统剪贴板。 */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    // setPrimaryClip replaces whatever the clipboard held. label becomes the clip's description
    // label, not part of the copied text.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}
