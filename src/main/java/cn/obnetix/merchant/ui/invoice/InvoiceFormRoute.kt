/*
 * Hosts the invoice form as a dialog: it creates InvoiceFormViewModel for the order (and group),
 * renders InvoiceFormDialogBody, applies a profile that arrives after opening, and offers a member
 * lookup (last four phone digits, then one of the member's saved invoice profiles) that fills the
 * form through applyProfile. Also holds the form's field block, the result view and the status
 * wording the dialog body uses.
 */
package cn.obnetix.merchant.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.common.StatusTone
import cn.obnetix.merchant.ui.common.filterChipColors
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import kotlinx.coroutines.launch

/**
 * 开票弹窗入口。[grossCents] 为订单实收（开票金额上限）；[initialProfile] 晚到时也会带入表单。
 * 有 [invoiceProfileRepository] 时提供「会员查询」带出会员开票资料。
 */
@Composable
fun InvoiceFormRoute(
    orderId: String,
    grossCents: Long,
    groupId: String?,
    initialProfile: InvoiceProfileDto?,
    invoiceRepository: InvoiceRepository,
    invoiceProfileRepository: InvoiceProfileRepository?,
    terminalRepository: TerminalRepository?,
    onBack: () -> Unit,
    registerOnly: Boolean = false,
) {
    val viewModel: InvoiceFormViewModel = viewModel(key = "invoice-$orderId-${groupId.orEmpty()}") {
        InvoiceFormViewModel(
            orderId = orderId,
            paidCents = grossCents,
            groupId = groupId,
            registerOnly = registerOnly,
            invoiceProfile = initialProfile,
            repository = invoiceRepository,
            terminalRepository = terminalRepository,
        )
    }
    LaunchedEffect(initialProfile) { initialProfile?.let(viewModel::applyProfile) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    var lookupOpen by remember { mutableStateOf(false) }

    Dialog(
        onDismissRequest = { if (!state.busy) onBack() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(0.9f).fillMaxHeight(0.9f),
            shape = MaterialTheme.shapes.large,
        ) {
            InvoiceFormDialogBody(
                state = state,
                onLookupMember = invoiceProfileRepository?.let { { lookupOpen = true } },
                onTitleTypeChange = viewModel::onTitleTypeChange,
                onTitleChange = viewModel::onTitleChange,
                onTaxNoChange = viewModel::onTaxNoChange,
                onEmailChange = viewModel::onEmailChange,
                onPhoneChange = viewModel::onPhoneChange,
                onRemarkChange = viewModel::onRemarkChange,
                onAmountChange = viewModel::onAmountChange,
                onDismissError = viewModel::dismissError,
                onClose = onBack,
                onRetryIssue = viewModel::retryIssue,
                onRetryPrint = viewModel::retryPrint,
                onSubmit = viewModel::submit,
            )
        }
    }
    if (lookupOpen && invoiceProfileRepository != null) {
        MemberProfileLookupDialog(
            repository = invoiceProfileRepository,
            onPick = { profile ->
                viewModel.applyProfile(profile)
                lookupOpen = false
            },
            onDismiss = { lookupOpen = false },
        )
    }
}

/** 会员查询：手机号后四位 → 会员 → 该会员的开票资料，选中即带入表单。 */
@Composable
private fun MemberProfileLookupDialog(
    repository: InvoiceProfileRepository,
    onPick: (InvoiceProfileDto) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var suffix by remember { mutableStateOf("") }
    var members by remember { mutableStateOf(emptyList<MemberLookupItemDto>()) }
    var member by remember { mutableStateOf<MemberLookupItemDto?>(null) }
    var profiles by remember { mutableStateOf<List<InvoiceProfileDto>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("会员查询") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = suffix,
                        onValueChange = { suffix = it.filter(Char::isDigit).take(4) },
                        label = { Text("手机号后四位") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f),
                    )
                    Button(
                        enabled = suffix.length == 4 && !busy,
                        onClick = {
                            busy = true
                            error = null
                            member = null
                            profiles = null
                            scope.launch {
                                when (val result = repository.lookupMembers(suffix)) {
                                    is ApiResult.Ok -> {
                                        members = result.value
                                        if (result.value.isEmpty()) error = "未找到该手机号后四位对应的会员"
                                    }
                                    else -> error = ErrorMapper.messageOf(result)
                                }
                                busy = false
                            }
                        },
                    ) { Text("查询") }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                val picked = member
                val loaded = profiles
                if (picked == null) {
                    members.forEach { candidate ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                busy = true
                                member = candidate
                                scope.launch {
                                    when (val result = repository.listForMember(candidate.memberId)) {
                                        is ApiResult.Ok -> profiles = result.value
                                        else -> error = ErrorMapper.messageOf(result)
                                    }
                                    busy = false
                                }
                            },
                        ) { Text("${candidate.name} ${candidate.phoneMasked}".trim()) }
                    }
                } else if (loaded != null) {
                    Text("${picked.name} ${picked.phoneMasked}".trim(), color = inkPrimary)
                    InvoiceProfilePicker(selected = null, profiles = loaded, onSelect = onPick)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}

/** 表单字段：抬头类型、抬头、税号、邮箱、手机、备注、金额；错误显示在各自字段下。 */
@Composable
internal fun EditFields(
    state: InvoiceFormUiState,
    onTitleTypeChange: (InvoiceTitleType) -> Unit,
    onTitleChange: (String) -> Unit,
    onTaxNoChange: (String) -> Unit,
    onEmailChange: (String) -> Unit,
    onPhoneChange: (String) -> Unit,
    onRemarkChange: (String) -> Unit,
    onAmountChange: (String) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        InvoiceTitleType.entries.forEach { type ->
            FilterChip(
                selected = state.titleType == type,
                onClick = { onTitleTypeChange(type) },
                label = { Text(type.label) },
                enabled = !state.busy,
                colors = filterChipColors(),
            )
        }
    }
    InvoiceTextField(state, InvoiceField.Title, state.title, "发票抬头", onTitleChange)
    InvoiceTextField(
        state, InvoiceField.TaxNo, state.taxNo,
        if (state.titleType == InvoiceTitleType.Company) "税号（必填）" else "税号（选填）", onTaxNoChange,
    )
    InvoiceTextField(state, InvoiceField.Email, state.email, "邮箱", onEmailChange)
    InvoiceTextField(state, InvoiceField.Phone, state.phone, "手机号", onPhoneChange, KeyboardType.Phone)
    InvoiceTextField(state, InvoiceField.Remark, state.remark, "备注", onRemarkChange)
    InvoiceTextField(state, InvoiceField.Amount, state.amountText, "开票金额（元）", onAmountChange, KeyboardType.Decimal, state.amountHint)
}

@Composable
private fun InvoiceTextField(
    state: InvoiceFormUiState,
    field: InvoiceField,
    value: String,
    label: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    hint: String? = null,
) {
    val error = state.errorFor(field)
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        enabled = !state.busy,
        isError = error != null,
        supportingText = (error ?: hint)?.let { { Text(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** 已登记 / 已开具的发票：抬头、税号与金额（打印结果见提示文案）。 */
@Composable
internal fun InvoiceResult(state: InvoiceFormUiState) {
    val invoice = state.invoice ?: return
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(invoice.title, color = inkPrimary, style = MaterialTheme.typography.titleMedium)
        if (invoice.taxNo.isNotBlank()) Text("税号 ${invoice.taxNo}", color = inkSecondary)
        Text("金额 ${Money.format(invoice.amountCents)}", color = inkPrimary)
    }
}

/** 发票状态文案。 */
internal fun invoiceStatusText(status: String): String = when (status) {
    InvoiceDto.STATUS_PENDING -> "待开票"
    InvoiceDto.STATUS_ISSUED -> "已开票"
    InvoiceDto.STATUS_VOID -> "已作废"
    else -> status.ifBlank { "未知" }
}

/** 发票状态色：已开票为绿，待开票为提醒色，作废置灰。 */
internal fun invoiceStatusTone(status: String): StatusTone = when (status) {
    InvoiceDto.STATUS_ISSUED -> StatusTone.IDLE
    InvoiceDto.STATUS_PENDING -> StatusTone.PENDING_PAY
    else -> StatusTone.MUTED
}
