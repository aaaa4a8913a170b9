/*
 * Shows a day-by-day history of checked-out or cancelled table groups and lets staff start
 * invoicing for them. GroupHistoryRoute only adds a top bar with a back button around
 * GroupHistoryContent. GroupHistoryContent keeps the selected date, the loaded groups, the
 * expanded card and the invoice state, and reloads through an effect keyed on the date and a
 * reload counter. Each group is drawn by HistoryCard, whose buttons either open InvoiceFormRoute
 * over the list or call the issuer directly and bump the counter on success. Dates move around as
 * yyyy-MM-dd strings built by the helpers at the end.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.GroupHistoryDto
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.invoice.InvoiceFormRoute
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.cardElevation
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

import kotlinx.coroutines.launch

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * No invoice profile repository is handed down here, so GroupHistoryContent uses its null default
 * and never runs the default-profile lookup.
 */
@Composable
fun GroupHistoryRoute(
    repository: TableGroupRepository,
    invoiceRepository: InvoiceRepository? = null,
    terminalRepository: TerminalRepository? = null,
    onBack: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = bgColor) {
        Column(Modifier.fillMaxSize()) {
            Surface(color = cardColor, shadowElevation = cardElevation) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) { Text("←") }
                    Text(
                        text = "已关联联台",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            HorizontalDivider()
        GroupHistoryContent(
                repository = repository,
                invoiceRepository = invoiceRepository,
                terminalRepository = terminalRepository,
            )
        }
    }
}

@Composable
fun GroupHistoryContent(
    repository: TableGroupRepository,
    invoiceRepository: InvoiceRepository? = null,
    invoiceProfileRepository: InvoiceProfileRepository? = null,
    terminalRepository: TerminalRepository? = null,
) {
    // The date string is both the key of the loading effect and the text shown between the
    // previous-day and next-day buttons.
    var date by remember { mutableStateOf(todayText()) }
    var groups by remember { mutableStateOf<List<GroupHistoryDto>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var errorText by remember { mutableStateOf("") }
    // An empty id means no card is open; storing a single id means opening one card closes any
    // other.
    var expandedId by remember { mutableStateOf("") }
    // While this is non-null the invoice form is composed after the list; the form's onBack sets
    // it back to null to close it.
    var invoiceTarget by remember { mutableStateOf<GroupHistoryDto?>(null) }
    var targetProfile by remember { mutableStateOf<InvoiceProfileDto?>(null) }
    var invoiceNoticeText by remember { mutableStateOf("") }
    var invoiceErrorText by remember { mutableStateOf("") }
    // Bumped only after a successful direct issue, so the loading effect runs again for the same
    // date and the card shows the new invoice status.
    var reloadToken by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Rebuilt only when either repository instance changes; it stays null when there is no invoice
    // repository.
    val invoiceIssuer = remember(invoiceRepository, terminalRepository) {
        invoiceRepository?.let { GroupInvoiceIssuer(it, terminalRepository) }
    }
    // Compose cancels a running load when a key changes, so quickly paging through days drops the
    // older request instead of letting it overwrite the newer list.
    LaunchedEffect(date, reloadToken) {
        loading = true
        errorText = ""
        // Every failure branch clears the list so rows from the previously viewed date never stay
        // under the error text.
        when (val res = repository.history(date)) {
            is ApiResult.Ok -> groups = res.value
            is ApiResult.ApiError -> {
                groups = emptyList()
                errorText = res.message
            }
            is ApiResult.Network -> {
                groups = emptyList()
                errorText = "网络异常，请重试"
            }
            is ApiResult.Parse -> {
                groups = emptyList()
                errorText = "数据解析失败，请稍后重试"
            }
        }
        // Reached after every branch of the when, so the loading text always disappears once a
        // result arrives.
        loading = false
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = { date = shiftDate(date, -1) }) { Text("前一天") }
            Text(date, color = inkPrimary)
            TextButton(onClick = { date = shiftDate(date, 1) }) { Text("后一天") }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { date = todayText() }) { Text("今天") }
        }
        if (errorText.isNotBlank()) { Text(errorText, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp)) }
        if (invoiceErrorText.isNotBlank()) {
            Text(invoiceErrorText, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
        }
        if (invoiceNoticeText.isNotBlank()) {
            Text(invoiceNoticeText, color = inkSecondary, modifier = Modifier.padding(16.dp))
        }
        if (loading) { Text("加载中…", color = inkSecondary, modifier = Modifier.padding(16.dp)) }
        // The empty-day message needs a finished load with no error, so it never shows together
        // with an error line.
        if (!loading && groups.isEmpty() && errorText.isBlank()) {
            Text("当天没有已结账/已撤台的联台", color = inkSecondary, modifier = Modifier.padding(16.dp))
        }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keying by group id keeps each row's identity stable when a reload replaces the list.
            items(groups, key = { it.id }) { g ->
                HistoryCard(
                    g = g,
                    expanded = expandedId == g.id,
                    onToggle = { expandedId = if (expandedId == g.id) "" else g.id },
                    onOpenInvoice = if (invoiceRepository != null && terminalRepository != null && g.primaryOrderId != null) {
                        { invoiceTarget = g }
                    } else if (terminalRepository != null && g.primaryOrderId != null) {
                        { scope.launch {
                            // Both messages are cleared before each attempt so only the latest
                            // outcome is shown.
                            invoiceNoticeText = ""
                            invoiceErrorText = ""
                            when (val result = invoiceIssuer?.issueAfterCheckout(g.id, g.paidCents)) {
                                is GroupInvoiceIssueOutcome.Issued -> {
                                    invoiceNoticeText = result.notice
                                    reloadToken += 1
                                }
                                is GroupInvoiceIssueOutcome.Failed -> invoiceErrorText = result.message
                                GroupInvoiceIssueOutcome.NoPending -> invoiceErrorText = "没有待开票的发票"
                                null -> invoiceErrorText = "发票模块尚未就绪"
                            }
                        } }
                    } else null,
                    onIssuePending = if (terminalRepository != null && g.primaryOrderId != null && g.invoiceStatus != "issued") {
                        { scope.launch {
                            invoiceNoticeText = ""
                            invoiceErrorText = ""
                            when (val result = invoiceIssuer?.issueAfterCheckout(g.id, g.paidCents)) {
                                is GroupInvoiceIssueOutcome.Issued -> {
                                    invoiceNoticeText = result.notice
                                    reloadToken += 1
                                }
                                is GroupInvoiceIssueOutcome.Failed -> invoiceErrorText = result.message
                                GroupInvoiceIssueOutcome.NoPending -> invoiceErrorText = "没有待开票的发票"
                                null -> invoiceErrorText = "发票模块尚未就绪"
                            }
                        } }
                    } else null,
                )
            }
        }
    }
    // Copied into a local val so the effect key and the checks below see one stable value; the
    // delegated var cannot be smart-cast.
    val target = invoiceTarget
    // Keyed on the target id, so this runs when the form opens, when the target changes and when
    // it closes to null, which just clears the profile.
    LaunchedEffect(target?.id) {
        // Cleared first so a profile loaded for the previous group is never offered while the
        // lookup for the new one is running.
        targetProfile = null
        val memberId = target?.memberId
        if (memberId != null && invoiceProfileRepository != null) {
            val result = invoiceProfileRepository.listForMember(memberId)
            if (result is ApiResult.Ok) {
                // Prefers the profile flagged isDefault, otherwise takes the first one; an empty
                // list or a non-Ok result leaves the profile null.
                targetProfile = result.value.firstOrNull { it.isDefault } ?: result.value.firstOrNull()
            }
        }
    }
    // These are the same conditions under which onOpenInvoice sets invoiceTarget; the
    // primaryOrderId null check here is what the !! below depends on.
    if (target != null && invoiceRepository != null && terminalRepository != null && target.primaryOrderId != null) {
        // The form receives the paid amount as grossCents, and the group id is passed positionally
        // as the third argument.
        InvoiceFormRoute(
            orderId = target.primaryOrderId!!,
            grossCents = target.paidCents,
            target.id,
            initialProfile = targetProfile,
            invoiceRepository = invoiceRepository,
            invoiceProfileRepository = invoiceProfileRepository,
            terminalRepository = terminalRepository,
            onBack = { invoiceTarget = null },
        )
    }
}

/**
 * Tapping anywhere on the card toggles it. Collapsed, it shows the name, status, amount, tables,
 * dish count and member. Expanded, it adds the item list, the settlement breakdown, the invoice
 * line, an action button and the operation log.
 */
@Composable
private fun HistoryCard(
    g: GroupHistoryDto,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpenInvoice: (() -> Unit)? = null,
    onIssuePending: (() -> Unit)? = null,
) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onToggle)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A null or blank name falls back to a generic group label.
                Text(g.name?.takeIf { it.isNotBlank() } ?: "联台", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(8.dp))
                // Any status other than "cancelled" is labelled as checked out.
                Text(
                    if (g.status == "cancelled") "已撤台" else "已结账",
                    color = inkSecondary,
                )
                Spacer(Modifier.weight(1f))
                Text(Money.format(g.paidCents), color = inkPrimary, fontWeight = FontWeight.SemiBold)
            }
            // Table names are joined with " / "; an empty list joins to "" and ifBlank turns that
            // into a dash.
            Text("桌台：${g.tables.joinToString(" / ").ifBlank { "—" }}", color = inkSecondary)
            Text(
                "菜品 ${g.items.sumOf { it.quantity }} 份 · 桌单 ${g.orderCount} 张 · 实收 ${Money.format(g.paidCents)}",
                color = inkSecondary,
            )
            if (!g.memberName.isNullOrBlank()) Text("开票会员：${g.memberName}", color = inkSecondary)
            if (expanded) {
                HorizontalDivider(Modifier.padding(vertical = 4.dp))
                Text("菜品汇总", fontWeight = FontWeight.SemiBold)
                if (g.items.isEmpty()) Text("暂无菜品", color = inkSecondary)
                g.items.forEach { item ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text("${item.name} ×${item.quantity}", Modifier.weight(1f))
                        Text(Money.format(item.amountCents), color = inkSecondary)
                    }
                }
                Text("结算", fontWeight = FontWeight.SemiBold)
                Text(
                    "应收 ${Money.format(g.grossCents)} · 折让 ${Money.format(g.concessionCents)} · 订金抵扣 ${Money.format(g.depositAppliedCents)} · 实收 ${Money.format(g.paidCents)}",
                    color = inkSecondary,
                )
                // The reason line appears only for a positive concession; a missing reason shows a
                // dash, and the operator name is appended only when present.
                if (g.concessionCents > 0) {
                    Text(
                        "折让原因：${g.concessionReason?.takeIf { it.isNotBlank() } ?: "—"}" +
                            (if (!g.concessionByName.isNullOrBlank()) " · ${g.concessionByName}" else ""),
                        color = inkSecondary,
                    )
                }
                // Precedence is an existing invoice status first, then a saved profile title with
                // an optional tax number, and otherwise a "not filled" line.
                if (!g.invoiceStatus.isNullOrBlank()) {
                    Text(
                        "发票：${historyInvoiceStatusText(g.invoiceStatus)} · ${g.invoiceTitle} · ${Money.format(g.invoiceAmountCents)}",
                        color = inkSecondary,
                    )
                } else if (!g.invoiceProfileTitle.isNullOrBlank()) {
                    Text(
                        "开票资料：${g.invoiceProfileTitle}" +
                            (if (!g.invoiceProfileTaxNo.isNullOrBlank()) " · ${g.invoiceProfileTaxNo}" else ""),
                        color = inkSecondary,
                    )
                } else {
                    Text("发票：未填写", color = inkSecondary)
                }
                // Buttons appear only for closed groups. A "pending" status with an issue callback
                // gets the issue-now button. Any other status except "issued", including null or
                // "void", gets the form button if that callback exists. Its label depends on
                // whether a profile title is present.
                if (g.status == "closed") {
                    if (g.invoiceStatus == "pending" && onIssuePending != null) {
                        OutlinedButton(onClick = onIssuePending) { Text("立即开票") }
                    } else if (g.invoiceStatus != "issued" && onOpenInvoice != null) {
                        OutlinedButton(onClick = onOpenInvoice) {
                            Text(if (!g.invoiceProfileTitle.isNullOrBlank()) "开票" else "填写发票")
                        }
                    }
                }
                // The log is shown in list order, with raw createdAt text and event types mapped
                // by historyEventLabel.
                if (g.events.isNotEmpty()) {
                    Text("操作记录", fontWeight = FontWeight.SemiBold)
                    g.events.forEach { e ->
                        Text("${e.createdAt} · ${historyEventLabel(e.eventType)} · ${e.actorName}", color = inkSecondary)
                    }
                }
            } else {
                Text("点击展开明细", color = inkSecondary, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Formats the current instant in the device's default time zone; a new SimpleDateFormat is built
 * per call because that class is not thread-safe.
 */
private fun todayText(): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Calendar.getInstance().time)

/**
 * Null and any unlisted status both map to the unknown-status label.
 */
private fun historyInvoiceStatusText(status: String?): String = when (status) {
    "pending" -> "待开票"
    "issued" -> "已开票"
    "void" -> "已作废"
    else -> "未知状态"
}

private fun shiftDate(date: String, days: Int): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    val cal = Calendar.getInstance()
    // If parsing throws or returns null, the calendar keeps the current time, so the shift starts
    // from today instead of from the bad string.
    runCatching { cal.time = fmt.parse(date) ?: cal.time }
    // Calendar.add rolls across month and year ends, so adding 1 to the last day of a month gives
    // the 1st of the next month.
    cal.add(Calendar.DATE, days)
    return fmt.format(cal.time)
}

/**
 * Unlisted event types are shown as their raw type string.
 */
internal fun historyEventLabel(type: String): String = when (type) {
    "create" -> "建组"
    "checkout" -> "结账"
    "dissolve" -> "解除联台"
    "add_table" -> "加桌"
    "remove_table" -> "减桌"
    "split_table" -> "拆台"
    "change_primary" -> "改主桌"
    "cancel" -> "整组撤台"
    "auto_dissolve" -> "自动解除"
    else -> type
}
