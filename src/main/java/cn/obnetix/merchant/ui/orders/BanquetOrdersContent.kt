/*
 * Shows the list of finished banquet events and lets staff run per-event follow-up actions from
 * each card. A LaunchedEffect fetches the history from BanquetHallRepository, and the cards render
 * it. Each card's chips either call a repository action directly or set a target event that opens
 * a dialog. Every action reports its outcome through one shared notice string, which drives a
 * result dialog. Only a member binding confirmed in the member dialog triggers a refetch; the
 * other actions leave the list as it was until the next reload.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import kotlinx.coroutines.launch

/**
 * Renders the screen and owns all of its state through remember. onOpenEvent receives the eventId
 * of a tapped card. Member lookup works only when orderQueryRepository is supplied, and the lookup
 * button stays disabled while it is null. Changing refreshToken from the caller restarts the
 * history fetch, just as the in-screen refresh button does.
 */
@Composable
fun BanquetOrdersContent(
    repository: BanquetHallRepository,
    onOpenEvent: (String) -> Unit,
    orderQueryRepository: OrderQueryRepository? = null,
    refreshToken: Int = 0,
) {
    // Holds the last successfully loaded events. A failed reload only sets error and does not
    // clear this list, so the previous cards stay visible under the error text.
    var history by remember { mutableStateOf<List<BanquetHistoryDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // A local counter whose value has no meaning; any increment serves only to restart the
    // LaunchedEffect below.
    var reload by remember { mutableIntStateOf(0) }
    // One message slot shared by every action. A non-blank value shows the result dialog, and a
    // newer message overwrites an unread one.
    var notice by remember { mutableStateOf("") }
    // Non-null means the member dialog is open for this event. The phone and candidate fields
    // below belong to that dialog.
    var memberTarget by remember { mutableStateOf<BanquetHistoryDto?>(null) }
    var memberPhone by remember { mutableStateOf("") }
    var memberCandidates by remember { mutableStateOf<List<MemberLookupItemDto>>(emptyList()) }
    // Non-null means the invoice dialog is open for this event. invoiceType only ever holds
    // "personal" or "company", as set by the chips in that dialog.
    var invoiceTarget by remember { mutableStateOf<BanquetHistoryDto?>(null) }
    var invoiceTitle by remember { mutableStateOf("") }
    var invoiceTaxNo by remember { mutableStateOf("") }
    var invoiceType by remember { mutableStateOf("personal") }
    // True while an invoice submission is in flight. It disables the submit button, the cancel
    // button and outside dismissal so the request cannot be fired twice.
    var invoiceBusy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Keyed on both the external refreshToken and the internal reload counter, so a change to
    // either cancels any running fetch and starts a new one. It also runs once on first
    // composition.
    LaunchedEffect(refreshToken, reload) {
        loading = true
        error = ""
        // Only an Ok result replaces the list. Any other result is turned into a message by
        // ErrorMapper and leaves history unchanged.
        when (val h = repository.listHistory()) {
            is ApiResult.Ok -> history = h.value.events
            else -> error = ErrorMapper.messageOf(h)
        }
        // Cleared on both outcomes, so the empty-list placeholder and the error text can appear
        // once the fetch ends.
        loading = false
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "宴席订单（已结束）",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = inkPrimary,
            )
            Spacer(Modifier.weight(1f))
            // Incrementing reload is enough to refetch, because the effect above is keyed on it.
            TextButton(onClick = { reload++ }) { Text("刷新") }
        }
        // The full-screen spinner shows only on a load with nothing cached yet. A reload over
        // existing cards keeps showing the old cards instead of flashing the spinner.
        if (loading && history.isEmpty()) {
            LoadingBox()
        } else {
            // The error text sits above the list rather than replacing it, so stale cards remain
            // usable after a failed refresh.
            if (error.isNotBlank()) {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(20.dp),
                )
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The eventId is used as the stable item key. Compose's lazy list requires keys to
                // be unique, so two events sharing an eventId in one response would fail at layout
                // time.
                items(history, key = { it.eventId }) { event ->
                    Card(
                        onClick = { onOpenEvent(event.eventId) },
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                    ) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(event.room, fontWeight = FontWeight.SemiBold, color = inkPrimary)
                                Spacer(Modifier.width(8.dp))
                                Text(event.name, fontWeight = FontWeight.SemiBold, color = inkPrimary)
                                Spacer(Modifier.weight(1f))
                                // eventStatusLabel converts the raw status into the text shown at
                                // the right end of the header row.
                                Text(eventStatusLabel(event.status), color = MaterialTheme.colorScheme.primary)
                            }
                            Text(event.customer, color = inkSecondary)
                            // Money.format turns each cents field into display text. The three
                            // figures are shown side by side and are not combined here.
                            Text(
                                "应收 ${Money.format(event.dueCents)} · 已收 ${Money.format(event.paidCents)} · 待退 ${Money.format(event.refundDueCents)}",
                                color = inkSecondary,
                            )
                            // A null endedAt is shown as a dash rather than the word null. The two
                            // guest counts come from the event's pos and mini sub-objects.
                            Text(
                                "订单 ${event.items.size} · 实到 前台${event.pos.actualGuest}/草${event.mini.actualGuest} · 结束 ${event.endedAt ?: "—"}",
                                color = inkSecondary,
                                style = MaterialTheme.typography.labelSmall,
                            )
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // These chips are selected=false because they act as one-shot
                                // buttons, not toggles.
                                FilterChip(
                                    selected = false,
                                    onClick = {
                                        scope.launch {
                                            // Records the "skip" choice with no member id. Only a
                                            // failure reaches the notice dialog; a success shows
                                            // nothing and does not reload the list.
                                            val r = repository.backfillMember(event.eventId, null, "skip", null, 1)
                                            if (r is ApiResult.Err) notice = ErrorMapper.messageOf(r)
                                        }
                                    },
                                    label = { Text("标记无需会员") },
                                )
                                // Opens the member dialog for this event. It clears the previous
                                // phone entry and candidate list so results from another event
                                // never carry over.
                                FilterChip(
                                    selected = false,
                                    onClick = {
                                        memberTarget = event
                                        memberPhone = ""
                                        memberCandidates = emptyList()
                                    },
                                    label = { Text("补录会员") },
                                )
                                FilterChip(
                                    selected = false,
                                    onClick = {
                                        scope.launch {
                                            // Like the skip chip, this reports only errors. A
                                            // success is silent and leaves the card as it was.
                                            val r = repository.syncStage1(event.eventId, 1)
                                            if (r is ApiResult.Err) notice = ErrorMapper.messageOf(r)
                                        }
                                    },
                                    label = { Text("12306同步") },
                                )
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // The density settlement chip appears only for events flagged
                                // payDensity.
                                if (event.payDensity) {
                                    FilterChip(
                                        selected = true,
                                        onClick = {
                                            scope.launch {
                                                when (val r = repository.settleDensity(event.eventId)) {
                                                    is ApiResult.Ok -> {
                                                        val v = r.value
                                                        // On success, the notice shows the total deducted
                                                        // amount, plus an extra clause when the response
                                                        // reports insufficientBonus.
                                                        notice = "抵扣 ¥${Money.format(v.totalDensityDeductCents)}" +
                                                            if (v.density.insufficientBonus) "（赠金余额不足，未抵尽）" else ""
                                                    }
                                                    is ApiResult.Err -> notice = ErrorMapper.messageOf(r)
                                                }
                                            }
                                        },
                                        label = { Text("结算抵扣") },
                                    )
                                }
                                // The ticket chip needs both the payTicket flag and a bound
                                // member. An event still without a member gets no chip until a
                                // member is bound and the list reloads.
                                if (event.payTicket && event.memberId != null) {
                                    FilterChip(
                                        selected = true,
                                        onClick = {
                                            scope.launch {
                                                when (val r = repository.settleBanquetTicket(event.eventId, 1)) {
                                                    is ApiResult.Ok -> {
                                                        // The notice echoes the voucher code from the
                                                        // response and the remaining count it returns.
                                                        notice = "核销 ${r.value.voucherCode} · 剩 ${r.value.remaining} 张"
                                                    }
                                                    is ApiResult.Err -> notice = ErrorMapper.messageOf(r)
                                                }
                                            }
                                        },
                                        label = { Text("核销宴席券") },
                                    )
                                }
                                if (event.canInvoice) {
                                    // Opening the invoice dialog pre-fills the title with the
                                    // customer text and resets the tax number and the type to
                                    // personal. Reopening it therefore discards anything typed
                                    // before.
                                    FilterChip(
                                        selected = true,
                                        onClick = {
                                            invoiceTarget = event
                                            invoiceTitle = event.customer
                                            invoiceTaxNo = ""
                                            invoiceType = "personal"
                                        },
                                        label = { Text("开票") },
                                    )
                                }
                            }
                        }
                    }
                }
                // The empty placeholder needs all three conditions, so it never appears during a
                // fetch or alongside an error message.
                if (history.isEmpty() && error.isBlank() && !loading) {
                    item {
                        Text(
                            "暂无已结束的宴席订单",
                            color = inkSecondary,
                            modifier = Modifier.padding(20.dp),
                        )
                    }
                }
                // Adds trailing space so the last card does not sit flush against the bottom edge.
                item { Spacer(Modifier.height(8.dp)) }
            }
        }
    }

    // Declared after the list so it overlays the screen whenever any action writes a notice. Both
    // the dismiss button and an outside tap clear the notice to close it.
    if (notice.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { notice = "" },
            confirmButton = { TextButton(onClick = { notice = "" }) { Text("确定") } },
            title = { Text("操作结果") },
            text = { Text(notice) },
        )
    }

    // The dialog reads its event from the captured dto, so its actions keep the event id that was
    // set when it opened.
    memberTarget?.let { dto ->
        AlertDialog(
            onDismissRequest = { memberTarget = null },
            confirmButton = { TextButton(onClick = { memberTarget = null }) { Text("关闭") } },
            title = { Text("补录最终会员 · ${dto.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Keeps only digits and at most four of them. For example, typing
                        // "13a5-78" stores "1357".
                        OutlinedTextField(
                            value = memberPhone,
                            onValueChange = {
                                memberPhone = it.filter { ch -> ch.isDigit() }.take(4)
                            },
                            label = { Text("客户手机后四位") },
                            modifier = Modifier.weight(1f),
                        )
                        // The button is enabled only with exactly four digits and a non-null
                        // repository. That is what makes the non-null assertion below hold when
                        // the click fires.
                        TextButton(
                            enabled = memberPhone.length == 4 && orderQueryRepository != null,
                            onClick = {
                                scope.launch {
                                    // Replaces the whole candidate list with the new results; an
                                    // Err reports through the shared notice and keeps the old
                                    // candidates.
                                    when (val r = orderQueryRepository!!.memberLookup(memberPhone, true)) {
                                        is ApiResult.Ok -> memberCandidates = r.value.candidates
                                        is ApiResult.Err -> notice = ErrorMapper.messageOf(r)
                                    }
                                }
                            },
                        ) { Text("模糊查询") }
                    }
                    // At most the first five candidates are shown, each as its own button.
                    memberCandidates.take(5).forEach { m ->
                        TextButton(
                            onClick = {
                                scope.launch {
                                    // Binds the chosen member using the "select" mode. On success
                                    // it closes the dialog and bumps reload, so the refetched card
                                    // can show the ticket chip now that a member is set.
                                    when (val r = repository.backfillMember(dto.eventId, m.memberId, "select", null, 1)) {
                                        is ApiResult.Ok -> {
                                            notice = "已绑定会员 ${m.memberName}"
                                            memberTarget = null
                                            reload++
                                        }
                                        is ApiResult.Err -> notice = ErrorMapper.messageOf(r)
                                    }
                                }
                            },
                        ) { Text("${m.memberName} ${m.levelName} · ${m.phoneMasked}") }
                    }
                }
            },
        )
    }

    // The dialog reads amounts and ids from the captured invoiceEvent. Edits to the title, tax
    // number and type live only in local state until submission.
    invoiceTarget?.let { invoiceEvent ->
        AlertDialog(
            onDismissRequest = { if (!invoiceBusy) invoiceTarget = null },
            confirmButton = {
                TextButton(
                    enabled = !invoiceBusy && invoiceTitle.isNotBlank(),
                    onClick = {
                        invoiceBusy = true
                        scope.launch {
                            // The invoiced amount is paidCents plus depositAppliedCents. For
                            // example, 8000 paid plus a 2000 applied deposit submits 10000 cents.
                            // The same sum is displayed in the dialog body, so the shown figure
                            // matches what is sent.
                            when (
                                val r = repository.applyInvoice(
                                    eventId = invoiceEvent.eventId,
                                    amountCents = invoiceEvent.paidCents + invoiceEvent.depositAppliedCents,
                                    invoiceType = invoiceType,
                                    titleName = invoiceTitle,
                                    taxNo = invoiceTaxNo,
                                    storeId = 1,
                                )
                            ) {
                                is ApiResult.Ok -> {
                                    val v = r.value
                                    // The response decides the message. When amountExceedsReceipt
                                    // is set, the notice reports the arrearsCents figure;
                                    // otherwise it confirms an asynchronous submission.
                                    notice = if (v.amountExceedsReceipt) {
                                        "资料已提交，欠票 ¥${Money.format(v.arrearsCents)}，果灯票后自动开票"
                                    } else {
                                        "已提交开票申请（异步）"
                                    }
                                    // The dialog closes only on success. On error it stays open
                                    // with the entered data so the user can retry after reading
                                    // the notice.
                                    invoiceTarget = null
                                }
                                is ApiResult.Err -> notice = ErrorMapper.messageOf(r)
                            }
                            // Reset after both outcomes, which re-enables the buttons whether the
                            // request succeeded or failed.
                            invoiceBusy = false
                        }
                    },
                ) { if (invoiceBusy) CircularProgressIndicator(Modifier.size(18.dp)) else Text("提交开票") }
            },
            dismissButton = {
                TextButton(enabled = !invoiceBusy, onClick = { invoiceTarget = null }) { Text("取消") }
            },
            title = { Text("宴会发票 · ${invoiceEvent.name}") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // This display total uses the same paid-plus-deposit formula as the submission
                    // above.
                    Text(
                        "可开票金额 ${Money.format(invoiceEvent.paidCents + invoiceEvent.depositAppliedCents)}",
                        color = inkSecondary,
                    )
                    // The two chips act as a single choice between the only two invoiceType
                    // values.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(
                            selected = invoiceType == "personal",
                            onClick = { invoiceType = "personal" },
                            label = { Text("个人") },
                        )
                        FilterChip(
                            selected = invoiceType == "company",
                            onClick = { invoiceType = "company" },
                            label = { Text("公司") },
                        )
                    }
                    // The title is the only field the submit button checks. A blank title keeps
                    // submission disabled.
                    OutlinedTextField(invoiceTitle, { invoiceTitle = it }, label = { Text("发票抬头") })
                    // Only the label changes with the type. The submit button's enabled state does
                    // not look at the tax number, so an empty tax number can be sent for either
                    // type.
                    OutlinedTextField(
                        invoiceTaxNo,
                        { invoiceTaxNo = it },
                        label = { Text(if (invoiceType == "company") "税号（公司必填）" else "税号（可选）") },
                    )
                }
            },
        )
    }
}
