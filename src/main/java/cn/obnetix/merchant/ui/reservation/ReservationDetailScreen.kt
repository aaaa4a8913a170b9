/*
 * The reservation detail page. ReservationDetailRoute opens the reservation on entry, follows the
 * seat target the view model sets after seating (onOpenOrder with the first table), and hosts the
 * page: the info rows and action bar (ReservationDetailSectionActions), the pre-ordered dishes
 * (DishSectionContent), the deposit section, and every dialog the action bar opens. The dialogs'
 * open flags and form fields are MutableStates owned here; the bodies of confirm-request, cancel,
 * change-tables, seat and collect-deposit live in their own files, while reject, pending confirm,
 * no-show and complete are the short dialogs written below. Every write goes to the view model.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.NativeDepositResultDto
import cn.obnetix.merchant.data.ReservationDepositDto
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.RetryBanner
import cn.obnetix.merchant.ui.common.SectionCard
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 预订详情页：进入时拉取详情；落座成功后跳到该预订首张桌台的点单页。 */
@Composable
fun ReservationDetailRoute(
    viewModel: ReservationViewModel,
    reservationId: String,
    onBack: () -> Unit,
    onOpenOrder: (String) -> Unit,
    onInvite: () -> Unit,
    banquetEnabled: Boolean,
) {
    // The state is collected with the lifecycle, so updates pause while the page is below the
    // started state.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on the reservation id, the detail load runs on entry and again only when the id
    // changes, not on every recomposition.
    LaunchedEffect(reservationId) { viewModel.openDetail(reservationId) }
    // The target is consumed before navigating, so coming back to this page does not jump again.
    LaunchedEffect(state.seatTargetTableId) {
        state.seatTargetTableId?.let {
            viewModel.consumeSeatNavigation()
            // The id handed to the order screen is the table id the view model set after seating.
            onOpenOrder(it)
        }
    }
    // The view model is passed in from outside and may still hold another reservation's detail. A
    // detail whose id differs from this route's id is treated as absent, so the page shows loading
    // or error instead of the wrong reservation.
    val detail = state.detail?.takeIf { it.id == reservationId }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text("预订详情", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // The small spinner in the header follows the shared `busy` flag that actions and
                // deposit calls also use.
                if (state.busy) CircularProgressIndicator(Modifier.padding(end = 8.dp).width(18.dp), strokeWidth = 2.dp)
                IconButton(onClick = viewModel::refreshDetail) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
            }
            // The notice and the action error are both cleared by `dismissMessages`, so closing
            // either one clears both.
            state.notice?.let { TransferNotice(it, viewModel::dismissMessages) }
            // The banner's action button only closes the message; it does not repeat the failed
            // action.
            state.actionError?.let { RetryBanner(message = it, onRetry = viewModel::dismissMessages, actionLabel = "关闭") }
            when {
                // An error shows only when there is no matching detail. The error box's retry
                // calls `openDetail` again for this route's id.
                detail == null && state.detailError != null -> ErrorBox(state.detailError!!) { viewModel.openDetail(reservationId) }
                // Loading covers both a first load and a held detail that belongs to a different
                // reservation.
                detail == null -> LoadingBox()
                else -> ReservationDetailBody(viewModel, state, detail, banquetEnabled, onInvite)
            }
        }
    }
}

@Composable
private fun ReservationDetailBody(
    viewModel: ReservationViewModel,
    state: ReservationUiState,
    detail: ReservationDto,
    banquetEnabled: Boolean,
    onInvite: () -> Unit,
) {
    // The effective status drives the info rows, the action bar and whether a deposit can be
    // collected. Everything on the page reads the state's view of the status rather than
    // `detail.status` directly.
    val effective = state.effectiveStatusOf(detail)
    // These open flags are remembered inside the body. They reset whenever the body leaves
    // composition, for example when the detail goes missing during a reload. The action bar sets
    // them to true and each dialog sets its own flag back to false.
    val showConfirm = remember { mutableStateOf(false) }
    val showPendingConfirm = remember { mutableStateOf(false) }
    val showReject = remember { mutableStateOf(false) }
    val showCancel = remember { mutableStateOf(false) }
    val showChangeTables = remember { mutableStateOf(false) }
    val showSeat = remember { mutableStateOf(false) }
    val showNoShow = remember { mutableStateOf(false) }
    val showComplete = remember { mutableStateOf(false) }
    val showCollect = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank contact name falls back to a placeholder so the card title is never empty before
        // 的预订.
        SectionCard(title = "${detail.contactName.ifBlank { "未填联系人" }} 的预订") {
            // `reservationInfoContent` returns content meant for a column scope. It is invoked
            // with this card's scope so its rows land inside the card.
            reservationInfoContent(effective, detail, viewModel.tableLabel(detail, state.tableNumbers)).invoke(this)
            // The action bar receives the flags themselves rather than callbacks, so it opens a
            // dialog by writing the flag. It also gets the availability loader so it can start
            // loading before the confirm dialog appears.
            ReservationDetailSectionActions(
                effective = effective,
                detail = detail,
                showInviteEntry = banquetEnabled,
                showConfirm = showConfirm,
                showPendingConfirm = showPendingConfirm,
                uiState = state,
                showReject = showReject,
                showCancel = showCancel,
                showChangeTables = showChangeTables,
                onLoadConfirmAvailability = viewModel::loadConfirmAvailability,
                showSeat = showSeat,
                showNoShow = showNoShow,
                showComplete = showComplete,
                onOpenInvites = onInvite,
            )
        }
        SectionCard(title = "预点菜品") {
            // Dish progress is computed from the detail on each recomposition and passed together
            // with the effective status and state.
            DishSectionContent(detail, ReservationStatus.dishProgress(detail), effective, viewModel::confirmDish, state)
        }
        SectionCard(title = "订金") {
            // Collecting opens the collect dialog. Refunding a deposit goes straight to the view
            // model with the reservation and deposit ids, with no confirmation step here.
            DepositSection(
                detail = detail,
                canCollect = ReservationStatus.canCollectDeposit(effective, detail.depositCents, detail.depositStatus),
                busy = state.busy,
                onCollect = { showCollect.value = true },
                onRefund = { viewModel.refundDeposit(detail.id, it.id) },
            )
        }
    }

    // The form fields are remembered inside this if block. Closing the dialog drops them, so each
    // opening seeds them again from the current detail.
    if (showConfirm.value) {
        val date = remember { mutableStateOf(ReservationStatus.dateLabel(detail.reserveDate)) }
        // A blank meal session defaults to lunch so the dialog always starts with a session
        // picked.
        val session = remember { mutableStateOf(detail.mealSession.ifBlank { ReservationStatus.LUNCH }) }
        val tableIds = remember { mutableStateOf(detail.tables.map { it.tableId }.toSet()) }
        // Headcount is seeded with at least 1: a stored 0 opens the form at 1.
        val headcount = remember { mutableStateOf(detail.headcount.coerceAtLeast(1)) }
        // A reservation with no deposit starts the field at "0" instead of an amount.
        val depositText = remember { mutableStateOf(if (detail.depositCents > 0) Money.yuanText(detail.depositCents) else "0") }
        // This runs on every recomposition. Blank or whitespace-only text counts as 0, so " "
        // gives 0 and no error. Non-blank text goes through `Money.parseYuan`, and a null or
        // negative result becomes the deposit error below.
        val depositCents = depositText.value.trim().let { if (it.isEmpty()) 0L else Money.parseYuan(it) }
        DetailDialog(onDismiss = { showConfirm.value = false }) {
            ConfirmRequestedDialogContent(
                detail = detail,
                date = date,
                tableIds = tableIds,
                onLoadAvailability = viewModel::loadConfirmAvailability,
                session = session,
                busy = state.busy,
                availability = state.confirmAvailability,
                loading = state.confirmLoading,
                depositCents = depositCents,
                headcount = headcount,
                depositError = if (depositCents == null || depositCents < 0) "订金金额格式不正确" else null,
                depositText = depositText,
                onDismiss = { showConfirm.value = false },
                onConfirm = { plan ->
                    showConfirm.value = false
                    viewModel.confirm(detail.id, plan)
                },
            )
        }
    }
    // The pending confirm opens no form. It builds the plan from the detail's own date, session,
    // headcount and tables with a deposit of 0, and sends it through the same `confirm` call as
    // the full confirm dialog.
    if (showPendingConfirm.value) {
        DetailDialog(onDismiss = { showPendingConfirm.value = false }) {
            PendingConfirmDialogContent(
                detail = detail,
                onDismiss = { showPendingConfirm.value = false },
                onConfirm = {
                    showPendingConfirm.value = false
                    viewModel.confirm(
                        detail.id,
                        ConfirmPlan(
                            ReservationStatus.dateLabel(detail.reserveDate),
                            detail.mealSession,
                            detail.headcount,
                            detail.tables.map { it.tableId }.toSet(),
                            0L,
                        ),
                    )
                },
            )
        }
    }
    // The reason starts empty on each opening and is sent exactly as typed when confirming.
    if (showReject.value) {
        val reason = remember { mutableStateOf("") }
        DetailDialog(onDismiss = { showReject.value = false }) {
            RejectDialogContent(
                reason = reason,
                onDismiss = { showReject.value = false },
                onConfirm = {
                    showReject.value = false
                    viewModel.reject(detail.id, reason.value)
                },
            )
        }
    }
    // The deposit action defaults to refund. The dialog is told whether a paid deposit needs an
    // action, using `cancelNeedsDepositAction` on the deposit status.
    if (showCancel.value) {
        val reason = remember { mutableStateOf("") }
        val action = remember { mutableStateOf(DEPOSIT_ACTION_REFUND) }
        DetailDialog(onDismiss = { showCancel.value = false }) {
            CancelDialogContent(
                paid = ReservationStatus.cancelNeedsDepositAction(detail.depositStatus),
                reason = reason,
                action = action,
                onDismiss = { showCancel.value = false },
                onConfirm = { r, a ->
                    showCancel.value = false
                    viewModel.cancel(detail.id, r, a)
                },
            )
        }
    }
    // The seeding matches the confirm dialog, except that the meal session is copied as is, with
    // no lunch fallback for a blank value.
    if (showChangeTables.value) {
        val date = remember { mutableStateOf(ReservationStatus.dateLabel(detail.reserveDate)) }
        val session = remember { mutableStateOf(detail.mealSession) }
        val tableIds = remember { mutableStateOf(detail.tables.map { it.tableId }.toSet()) }
        DetailDialog(onDismiss = { showChangeTables.value = false }) {
            ChangeTablesDialogContent(
                detail = detail,
                date = date,
                session = session,
                tableIds = tableIds,
                availability = state.confirmAvailability,
                loading = state.confirmLoading,
                busy = state.busy,
                onLoadAvailability = viewModel::loadConfirmAvailability,
                onDismiss = { showChangeTables.value = false },
                onConfirm = { d, s, t ->
                    showChangeTables.value = false
                    viewModel.updateTables(detail.id, d, s, t)
                },
            )
        }
    }
    // Bringing pre-ordered dishes starts switched on. The pending count includes only dishes that
    // have not yet been brought, meaning `broughtAt` is null.
    if (showSeat.value) {
        val bringDishes = remember { mutableStateOf(true) }
        DetailDialog(onDismiss = { showSeat.value = false }) {
            // The value built from these arguments is drawn through its `Content()` call. The
            // choice reaches `seat` through the confirm callback's argument.
            SeatDialogContent(
                pendingDishes = detail.dishes.count { it.broughtAt == null },
                detail = detail,
                bringDishes = bringDishes,
                busy = state.busy,
                onDismiss = { showSeat.value = false },
                onConfirm = {
                    showSeat.value = false
                    viewModel.seat(detail.id, it)
                },
            ).Content()
        }
    }
    // Each simple dialog closes itself before calling the view model, so the page shows the busy
    // state and messages instead of a dialog still open.
    if (showNoShow.value) {
        DetailDialog(onDismiss = { showNoShow.value = false }) {
            SimpleConfirmDialogContent(
                title = "标记爽约",
                message = "顾客未到店：预订转「已爽约」，占用的桌台释放。",
                confirmLabel = "确认爽约",
                onDismiss = { showNoShow.value = false },
                onConfirm = {
                    showNoShow.value = false
                    viewModel.noShow(detail.id)
                },
            )
        }
    }
    if (showComplete.value) {
        DetailDialog(onDismiss = { showComplete.value = false }) {
            SimpleConfirmDialogContent(
                title = "完成预订",
                message = "宴席已结束：预订转「已完成」。",
                confirmLabel = "确认完成",
                onDismiss = { showComplete.value = false },
                onConfirm = {
                    showComplete.value = false
                    viewModel.complete(detail.id)
                },
            )
        }
    }
    // The channel starts as "offline" and the amount is seeded from the reservation's deposit.
    if (showCollect.value) {
        val channel = remember { mutableStateOf("offline") }
        val amountText = remember { mutableStateOf(Money.yuanText(detail.depositCents)) }
        val note = remember { mutableStateOf("") }
        // Unlike the confirm dialog, blank text here becomes null rather than 0. Blank text, a
        // parse that yields null, or a value of 0 or less all produce the amount error.
        val amountCents = amountText.value.trim().let { if (it.isEmpty()) null else Money.parseYuan(it) }
        DetailDialog(onDismiss = { showCollect.value = false }) {
            // The value built from these arguments is invoked directly to draw it. The scan-to-pay
            // path passes no amount, while the offline path passes cents and note text.
            CollectDepositDialogContent(
                detail = detail,
                amountError = if (amountCents == null || amountCents <= 0L) "请输入正确的金额" else null,
                channel = channel,
                amountText = amountText,
                note = note,
                onDismiss = { showCollect.value = false },
                onNative = {
                    showCollect.value = false
                    viewModel.createNativeDeposit(detail.id)
                },
                onOffline = { cents, text ->
                    showCollect.value = false
                    viewModel.createOfflineDeposit(detail.id, cents, text)
                },
                amountCents = amountCents,
                busy = state.busy,
            )()
        }
    }
    // Called on every recomposition with the state's current deposit QR data, polling flag and
    // poll error. Closing goes to `closeDepositQr` rather than to a local flag.
    DepositQrDialog(state.nativeDeposit, state.depositPolling, state.depositPollError, viewModel::closeDepositQr)
}

/**
 * 详情页弹层外壳：固定宽度、卡片底色的 Surface。A fixed width instead of the platform default: a
 * full-width text field in a platform-width dialog kept relayouting the dialog window without end.
 */
@Composable
private fun DetailDialog(onDismiss: () -> Unit, content: @Composable () -> Unit) {
    // Turning off the platform default width is what lets the fixed 560dp width take effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(560.dp), shape = MaterialTheme.shapes.large, color = cardColor, shadowElevation = 8.dp) { content() }
    }
}

/** 订金区：应收与状态、每笔订金流水（已付可全额退款），以及「收取订金」。 */
@Composable
private fun ColumnScope.DepositSection(
    detail: ReservationDto,
    canCollect: Boolean,
    busy: Boolean,
    onCollect: () -> Unit,
    onRefund: (ReservationDepositDto) -> Unit,
) {
    // When no deposit is due, a single 无订金 line replaces the amount and status.
    Text(
        if (detail.depositCents > 0) "应收 ${Money.format(detail.depositCents)} · ${ReservationStatus.depositStatusLabel(detail.depositStatus)}" else "无订金",
        color = inkPrimary,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Each recorded deposit gets its own row, whatever its status; the list may be longer than one
    // when several payments were recorded.
    detail.deposits.forEach { deposit ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${ReservationStatus.depositChannelLabel(deposit.channel)} ${Money.format(deposit.amountCents)}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The refunded line appears only when something has been refunded on that deposit.
                if (deposit.refundedCents > 0) {
                    Text("已退 ${Money.format(deposit.refundedCents)}", color = inkSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
            StatusPill(ReservationStatus.depositStatusLabel(deposit.status), ReservationStatus.tone(deposit.status))
            // `canRefund` is asked about a one-item list, which turns the list check into a
            // per-row decision.
            if (ReservationStatus.canRefund(listOf(deposit))) {
                // The refund button is disabled while any action is busy, like the collect button.
                OutlinedButton(onClick = { onRefund(deposit) }, enabled = !busy) { Text("全额退款") }
            }
        }
    }
    // Both permission to collect and the busy lock come from the caller. This section only hides
    // or disables the button.
    if (canCollect) {
        Button(onClick = onCollect, enabled = !busy) { Text("收取订金") }
    }
}

/** 拒绝申请：原因必填（≤200 字）。 */
@Composable
private fun RejectDialogContent(reason: MutableState<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirming sends whatever is in the field; any length or emptiness check is left to the view
    // model.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("拒绝预订申请", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = reason.value,
            onValueChange = { reason.value = it },
            label = { Text("拒绝原因") },
            modifier = Modifier.fillMaxWidth(),
        )
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton(onClick = onDismiss) { Text("再想想") }
            Button(onClick = onConfirm) { Text("确认拒绝") }
        }
    }
}

/** 确认待确认的预订：不再等待订金，按当前日期/市别/人数/桌台直接转「已确认」。 */
@Composable
private fun PendingConfirmDialogContent(detail: ReservationDto, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The summary is built from the detail. The deposit part appears only when a deposit is due,
    // for example 订金 followed by the formatted amount and its status label.
    SimpleConfirmDialogContent(
        title = "确认预订",
        message = "${ReservationStatus.dateLabel(detail.reserveDate)} · ${ReservationStatus.sessionLabel(detail.mealSession)} · " +
            "${detail.headcount} 人 · ${detail.tables.size} 桌。" +
            (if (detail.depositCents > 0) "订金 ${Money.format(detail.depositCents)} ${ReservationStatus.depositStatusLabel(detail.depositStatus)}；" else "") +
            "确认后不再等待订金，预订直接转「已确认」。",
        confirmLabel = "确认",
        onDismiss = onDismiss,
        onConfirm = onConfirm,
    )
}

/** 只有说明文字与确认/取消按钮的弹层（爽约、完成、待确认）。 */
@Composable
private fun SimpleConfirmDialogContent(
    title: String,
    message: String,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // This body is shared by the no-show, complete and pending-confirm dialogs; only the texts and
    // the confirm action differ.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(message, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
            TextButton(onClick = onDismiss) { Text("取消") }
            Button(onClick = onConfirm) { Text(confirmLabel) }
        }
    }
}

/** 订金二维码弹层内容：二维码、金额与轮询状态。 */
@Composable
internal fun DepositQrDialogContent(
    deposit: ReservationDepositDto?,
    result: NativeDepositResultDto,
    polling: Boolean,
    pollError: String?,
    onClose: () -> Unit,
) {
    // The amount line appears only when a deposit record is given; the QR code is drawn from the
    // result in either case.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text("扫码支付订金", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        deposit?.let { Text(Money.format(it.amountCents), style = MaterialTheme.typography.headlineSmall) }
        // The QR image comes from the result's base64 PNG and is sized to 60% of the dialog's
        // width.
        QrCodeImage(result.qrPngBase64, Modifier.fillMaxWidth(0.6f))
        // The code URL is shown as plain small text below the image, and only when it is not
        // blank.
        if (result.codeUrl.isNotBlank()) Text(result.codeUrl, color = inkSecondary, style = MaterialTheme.typography.labelSmall)
        // A poll error takes precedence over the waiting text. When neither applies, nothing is
        // shown here.
        when {
            pollError != null -> Text(pollError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            polling -> Text("等待顾客支付…", color = inkSecondary, style = MaterialTheme.typography.bodySmall)
        }
        TextButton(onClick = onClose) { Text("关闭") }
    }
}

/** 信息行：左侧标签，右侧值。 */
@Composable
internal fun ColumnScope.InfoRow(label: String, value: String) {
    // The label column is fixed at 88dp so values in stacked rows start at the same x position.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(label, Modifier.width(88.dp), color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(8.dp))
        Text(value, color = inkPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** ISO 时间按北京时间显示。 */
internal fun beijingLabel(raw: String?): String = BeijingTime.displayIso(raw)

/**
 * Requested reservations get 确认申请 and all others 确认预订, so the same action button reads differently
 * by state.
 */
@Composable
internal fun reservationConfirmLabel(detail: ReservationDto) = Text(if (detail.isRequested) "确认申请" else "确认预订")

@Composable
internal fun reservationRejectLabel() = Text("拒绝")

@Composable
internal fun reservationCancelLabel() = Text("取消预订")

@Composable
internal fun reservationChangeTablesLabel() = Text("改桌")

@Composable
internal fun reservationSeatLabel() = Text("落座开台")

@Composable
internal fun reservationNoShowLabel() = Text("爽约")

@Composable
internal fun reservationCompleteLabel() = Text("完成")

@Composable
internal fun reservationInvitesLabel() = Text("邀请函与好友")

@Composable
internal fun nativeChipLabel() = Text("扫码收款")

@Composable
internal fun offlineChipLabel() = Text("线下登记")

@Composable
internal fun amountFieldLabel() = Text("金额（元）")

@Composable
internal fun AmountErrorText(error: String) = Text(error, color = MaterialTheme.colorScheme.error)

@Composable
internal fun noteFieldLabel() = Text("备注（可选）")

@Composable
internal fun dismissButtonLabel() = Text("取消")

/**
 * Reading `channel.value` here makes the label recompose when the channel chip changes. Only
 * "native" gives the QR wording; any other value gives the offline wording.
 */
@Composable
internal fun ConfirmButtonContent(channel: MutableState<String>) =
    Text(if (channel.value == "native") "生成二维码" else "登记收款")
