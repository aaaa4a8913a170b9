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
import cn.obnetix.merchant.data.BanquetInvoiceBody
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
    onOpenHistory: (String) -> Unit,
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
                                Text(event.hallName, fontWeight = FontWeight.SemiBold, color = inkPrimary)
                                Spacer(Modifier.width(8.dp))
                                Text(event.name, fontWeight = FontWeight.SemiBold, color = inkPrimary)
                                Spacer(Modifier.weight(1f))
                                // Every history entry is an ended event.
                                Text("已结束", color = MaterialTheme.colorScheme.primary)
                            }
                            Text("${event.eventDate.take(10)} · ${event.tableCount} 桌 · 会员 ${event.memberName.ifBlank { "—" }}", color = inkSecondary)
                            // Money.format turns each cents field into display text. The figures are
                            // shown side by side and are not combined here; the deposit due back
                            // shows only until its refund has succeeded.
                            Text(
                                "应收 ${Money.format(event.grossCents)} · 已收 ${Money.format(event.paidCents)}" +
                                    if (event.depositRefundStatus == "success") "" else " · 待退 ${Money.format(event.depositRefundCents)}",
                                color = inkSecondary,
                            )
                            // A deposit refund that failed at the gateway can be retried from the chip below.
                            Text(
                                "订金抵扣 ${Money.format(event.depositAppliedCents)} · 退订金${if (event.depositRefundStatus == "failed") "失败" else if (event.depositRefundStatus == "success") "成功" else " —"}",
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
                                            val r = repository.printBill(event.eventId, true)
                                            notice = if (r is ApiResult.Ok) "明细账单已发送到打印机" else ErrorMapper.messageOf(r)
                                        }
                                    },
                                    label = { Text("明细账单") },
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
                                            val r = repository.printBill(event.eventId, false)
                                            notice = if (r is ApiResult.Ok) "汇总账单已发送到打印机" else ErrorMapper.messageOf(r)
                                        }
                                    },
                                    label = { Text("汇总账单") },
                                )
                                FilterChip(selected = false, onClick = { onOpenHistory(event.eventId) }, label = { Text("宴会历史") })
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                if (event.depositRefundStatus == "failed") {
                                    FilterChip(
                                        selected = true,
                                        onClick = {
                                            scope.launch {
                                                val r = repository.retryDepositRefund(event.eventId)
                                                notice = if (r is ApiResult.Ok) "已重新发起订金退款" else ErrorMapper.messageOf(r)
                                                reload++
                                            }
                                        },
                                        label = { Text("重试退款") },
                                    )
                                }
                                run {
                                    // Opening the invoice dialog pre-fills the title with the
                                    // member's name and resets the tax number and the type to
                                    // personal. Reopening it therefore discards anything typed
                                    // before.
                                    FilterChip(
                                        selected = true,
                                        onClick = {
                                            invoiceTarget = event
                                            invoiceTitle = event.memberName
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
                                    when (val r = orderQueryRepository!!.lookupMembers(memberPhone)) {
                                        is ApiResult.Ok -> memberCandidates = r.value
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
                                    // Sets the chosen member as the event's final member. On success
                                    // it closes the dialog and bumps reload, so the refetched card
                                    // shows the member.
                                    when (val r = repository.setFinalMember(dto.eventId, m.memberId)) {
                                        is ApiResult.Ok -> {
                                            notice = "已绑定会员 ${m.name}"
                                            memberTarget = null
                                            reload++
                                        }
                                        is ApiResult.Err -> notice = ErrorMapper.messageOf(r)
                                    }
                                }
                            },
                        ) { Text("${m.name} ${m.levelName} · ${m.phoneMasked}") }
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
                            // Registers the title for the event; issuing and voiding are in the
                            // banquet hall's history.
                            when (
                                val r = repository.registerInvoice(
                                    invoiceEvent.eventId,
                                    BanquetInvoiceBody(titleType = invoiceType, title = invoiceTitle, taxNo = invoiceTaxNo),
                                )
                            ) {
                                is ApiResult.Ok -> {
                                    notice = "已登记开票信息"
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
