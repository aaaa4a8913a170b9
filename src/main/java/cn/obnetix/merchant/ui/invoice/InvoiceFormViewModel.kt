/*
 * Drives the invoice form: it holds the form values in a state flow, checks them against the paid
 * amount, and then runs registration, issuing and printing as coroutine steps. All three write
 * paths (submit, retryIssue, retryPrint) share one InFlight key, so only one runs at a time. The
 * submitting flag locks the field setters while a step runs. Once the created invoice is stored in
 * state, submit and applyProfile become no-ops. From then on only the retry entry points can move
 * the flow forward, each starting at the step that failed.
 */
package cn.obnetix.merchant.ui.invoice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.CreateInvoiceRequest
import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.data.TerminalRepository

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 开票/登记发票页状态机：提交时依次 **登记 → 开具 → 打印发票信息单**。
 * 每一步独立可见，失败可单步重试：
 * - 登记失败 → 无 invoice → 重试调 [submit]（表单未锁定）。
 * - 开具失败 → 已有 invoice → [retryIssue] 重试开具。
 * - 打印失败 → 已开具 → [retryPrint] 重试打印。
 *
 * 提交进行中所有字段锁定、[InFlight] 不可重入。
 */
class InvoiceFormViewModel(
    private val orderId: String,
    private val paidCents: Long,
    private val groupId: String? = null,
    /**
     * true = 「登记发票」模式 —— 只登记（保存抬头），**不开具、不打印**。
     * 默认 false = 开票模式（登记+开具+打印）。
     */
    private val registerOnly: Boolean = false,
    /** 抬头预填来源：非 null 时用它的发票信息预填表单，其 id 作为默认 [invoiceProfileId]。 */
    private val invoiceProfile: InvoiceProfileDto? = null,
    /** 随登记请求上送的抬头 id；[applyProfile] 会改写它。 */
    private var invoiceProfileId: String? = invoiceProfile?.id,
    private val repository: InvoiceRepository,
    /** 打印时经 [TerminalRepository.withTerminal] 取终端；null 时打印不带终端 id。 */
    private val terminalRepository: TerminalRepository? = null,
) : ViewModel() {

    /**
     * The initial state is built once from the constructor arguments. Each field copied from the
     * profile can be replaced later by applyProfile or edited by the user.
     */
    private val _state = MutableStateFlow(
        InvoiceFormUiState(
            orderId = orderId,
            paidCents = paidCents,
            // 有抬头则按其发票信息预填（用户后续可改）；无则默认个人、其余空。
            titleType = invoiceProfile?.let { InvoiceTitleType.fromWire(it.titleType) }
                ?: InvoiceTitleType.Personal,
            title = invoiceProfile?.title ?: "",
            taxNo = invoiceProfile?.taxNo ?: "",
            email = invoiceProfile?.email ?: "",
            phone = invoiceProfile?.phone ?: "",
            // 金额默认为订单已付金额。
            amountText = Money.yuanText(paidCents),
        ),
    )
    val state: StateFlow<InvoiceFormUiState> = _state.asStateFlow()

    /**
     * Single-entry guard keyed by KEY_WRITE. begin returning false means another write is running,
     * and the caller returns without any change to state.
     */
    private val inFlight = InFlight()

    /**
     * 用后到的抬头覆盖预填字段与 [invoiceProfileId]，并清除字段错误与顶部错误；
     * 登记提交中或已登记（[InvoiceFormUiState.invoice] 非 null）后不再覆盖。
     */
    fun applyProfile(profile: InvoiceProfileDto) {
        // Once registration is submitted the request has already been sent with the old profile
        // data, so a profile that arrives late must not rewrite what is shown.
        if (_state.value.submitting || _state.value.invoice != null) return
        // Only the field is changed here. The new id takes effect only if submit builds its
        // request after this call.
        invoiceProfileId = profile.id
        _state.update {
            it.copy(
                titleType = InvoiceTitleType.fromWire(profile.titleType),
                title = profile.title,
                taxNo = profile.taxNo,
                email = profile.email,
                phone = profile.phone,
                errors = emptyMap(),
                actionError = null,
            )
        }
    }

    fun onTitleTypeChange(type: InvoiceTitleType) {
        if (_state.value.submitting) return
        // This clears only the TaxNo error, because the rule for the tax number depends on the
        // title type. For example, errors {Title, TaxNo} become {Title}.
        _state.update { it.copy(titleType = type, errors = it.errors - InvoiceField.TaxNo, actionError = null) }
    }
    fun onTitleChange(value: String) = updateField(InvoiceField.Title) { it.copy(title = value) }
    fun onTaxNoChange(value: String) = updateField(InvoiceField.TaxNo) { it.copy(taxNo = value) }
    fun onEmailChange(value: String) = updateField(InvoiceField.Email) { it.copy(email = value) }
    fun onPhoneChange(value: String) = updateField(InvoiceField.Phone) { it.copy(phone = value) }
    fun onRemarkChange(value: String) = updateField(InvoiceField.Remark) { it.copy(remark = value) }
    /** 改开票金额：清对应错误行；金额越界/非法由 [validateInvoiceForm] 拒绝。 */
    fun onAmountChange(value: String) = updateField(InvoiceField.Amount) { it.copy(amountText = value) }

    /**
     * Clears only the top banner; the per-field errors stay.
     */
    fun dismissError() = _state.update { it.copy(actionError = null) }

    /**
     * 提交登记-开具-打印。提交进行中不可重入。
     * 先在**未锁定**的表单上校验，通过才锁定；登记成功后不再重复登记，开具/打印使用已登记 invoice。
     */
    fun submit() {
        val s = _state.value
        // A stored invoice means registration already succeeded. Calling submit again would
        // register a duplicate, so the retry methods take over from here.
        if (s.submitting || s.invoice != null) return
        val input = toInput(s)
        // Validation runs on the unlocked form with the amount limit taken from paidCents. On
        // failure the typed values are kept so the user can correct them.
        val validated = validateInvoiceForm(input, paidCents)
        if (!validated.isValid) {
            // 校验失败：高亮对应字段 + 顶部汇总，不清空表单。
            _state.update { it.copy(errors = validated.errors, actionError = validated.firstError()) }
            return
        }
        // A valid result with no amount ends the submit silently, before the lock is taken.
        val amountCents = validated.amountCents ?: return

        // InFlight 防止重复点击并发登记。
        if (!inFlight.begin(KEY_WRITE)) return

        // 锁定表单（submitting），清除旧错误与状态文案。
        _state.update {
            // Sets submitting, which makes updateField and onTitleTypeChange ignore edits until a
            // step writes it back to false.
            it.copy(errors = emptyMap(), submitting = true, actionError = null, notice = null)
        }
        viewModelScope.launch {
            try {
                // 第 1 步：登记。groupId 为空时上送空串。
                val request = CreateInvoiceRequest(
                    orderId = orderId,
                    groupId = groupId.orEmpty(),
                    titleType = input.titleType.wire,
                    title = input.title.trim(),
                    taxNo = input.taxNo.trim(),
                    email = input.email.trim(),
                    phone = input.phone.trim(),
                    remark = input.remark.trim(),
                    amountCents = amountCents,
                    // 无抬头 id 时上送空串。
                    invoiceProfileId = invoiceProfileId.orEmpty(),
                )
                // Every field is trimmed when the request is built, but the state keeps the raw
                // text the user typed.
                val created = repository.create(request)
                if (created !is ApiResult.Ok) {
                    // 登记失败 → 无 invoice，可再次调 submit()。
                    _state.update {
                        it.copy(
                            submitting = false,
                            // 失败原因由 [ErrorMapper] 转成文案。
                            actionError = "登记发票失败：${ErrorMapper.messageOf(created)}",
                        )
                    }
                    return@launch
                }
                // The invoice is stored before the mode branch. Any later failure then leaves it
                // set, which blocks submit and points the UI to the retry actions.
                _state.update { it.copy(invoice = created.value) }
                if (registerOnly) {
                    // 登记模式：只登记，不开具、不打印。
                    _state.update {
                        it.copy(
                            submitting = false,
                            notice = "发票信息已保存，结账后可开票/打印",
                        )
                    }
                    return@launch
                }
                // In billing mode the same coroutine goes on to issue and print, so submitting
                // stays true until printInvoice or the issue failure sets it back to false.
                issueAndPrint(created.value)
            } finally {
                // finally releases the key on success, on every early return@launch, and when
                // viewModelScope is cancelled. Without it, no later write could ever start.
                inFlight.end(KEY_WRITE)
            }
        }
    }

    /** 单步重试：从「开具」起（invoice 已登记）。 */
    fun retryIssue() {
        val invoice = _state.value.invoice ?: return
        // canRetryIssue is read from the state class. If it is false, no lock is taken and nothing
        // changes.
        if (!_state.value.canRetryIssue) return
        if (!inFlight.begin(KEY_WRITE)) return
        // notice is left as it is; only the error banner is cleared when the retry starts.
        _state.update { it.copy(submitting = true, actionError = null) }
        viewModelScope.launch {
            try {
                issueAndPrint(invoice)
            } finally {
                inFlight.end(KEY_WRITE)
            }
        }
    }

    /** 单步重试：从「打印」起（invoice 已开具，按 id 打印发票信息单）。 */
    fun retryPrint() {
        val invoice = _state.value.invoice ?: return
        // Prints the stored invoice as it is, without issuing it again.
        if (!_state.value.canRetryPrint) return
        if (!inFlight.begin(KEY_WRITE)) return
        _state.update { it.copy(submitting = true, actionError = null) }
        viewModelScope.launch {
            try {
                printInvoice(invoice)
            } finally {
                inFlight.end(KEY_WRITE)
            }
        }
    }

    /** 开具 → 成功后打印发票信息单。 */
    private suspend fun issueAndPrint(invoice: InvoiceDto) {
        val issued = repository.issue(invoice.id)
        if (issued !is ApiResult.Ok) {
            _state.update {
                it.copy(
                    submitting = false,
                    actionError = "已登记发票（${invoice.title}），但开票失败：" +
                        "${ErrorMapper.messageOf(issued)}。可重试开票",
                )
            }
            return
        }
        // The issued invoice replaces the registered one in state, so a later retryPrint works on
        // the issued version.
        _state.update { it.copy(invoice = issued.value) }
        printInvoice(issued.value)
    }

    /** 打印发票信息单，按结果写入状态文案，或写入可重试打印的错误。 */
    private suspend fun printInvoice(invoice: InvoiceDto) {
        when (val printed = doPrint(invoice.id)) {
            is ApiResult.Ok -> {
                val result = printed.value
                _state.update {
                    // A successful API call can still report that printing failed: Ok means the
                    // request went through, and result.ok is the printer outcome. Both branches
                    // store print.
                    if (result.ok) {
                        // 开具与打印都成功。
                        it.copy(
                            submitting = false,
                            print = result,
                            notice = "已开票，发票信息单已打印" +
                                "（${result.printerName.ifBlank { "结账票打印机" }}）",
                        )
                    } else {
                        // 打印未成功：发票已开具，显示原因并可重试打印。
                        it.copy(
                            submitting = false,
                            print = result,
                            actionError = "已开票，但发票信息单未打印：" +
                                "${result.error.ifBlank { "未知原因" }}。可重试打印",
                        )
                    }
                }
            }
            else -> {
                // 打印请求失败：发票已开具，可重试打印。
                _state.update {
                    // In this branch print is not touched, so any result from an earlier
                    // attempt stays in state.
                    it.copy(
                        submitting = false,
                        actionError = "已开票，但打印请求失败：${ErrorMapper.messageOf(printed)}。" +
                            "可重试打印",
                    )
                }
            }
        }
    }

    /** 打印：有终端仓库时经 withTerminal 取终端 id。 */
    private suspend fun doPrint(invoiceId: String): ApiResult<PrintResultDto> {
        // The property is copied into a local val so the null check smart-casts it for the call
        // below.
        val terminals = terminalRepository
        // 未注入终端仓库时不带终端 id 打印。
        if (terminals == null) return repository.print(invoiceId, null)
        // The terminal id comes only through withTerminal's callback. The print result is whatever
        // that call returns.
        return terminals.withTerminal { terminalId -> repository.print(invoiceId, terminalId) }
    }

    /**
     * 通用字段更新：应用变更 + 清该字段错误行（下次提交若仍非法会以新值重算）+ 清顶部错误。
     * 提交进行中（[InvoiceFormUiState.submitting]）整单禁改。
     */
    private fun updateField(field: InvoiceField, transform: (InvoiceFormUiState) -> InvoiceFormUiState) {
        if (_state.value.submitting) return
        // The transform runs first and the cleared error is taken from its result. For example,
        // errors {Email, Phone} become {Phone} after onEmailChange.
        _state.update { transform(it).let { next -> next.copy(errors = next.errors - field, actionError = null) } }
    }

    /**
     * Copies the raw values for validation; trimming happens only when the request is built.
     */
    private fun toInput(s: InvoiceFormUiState) = InvoiceFormInput(
        titleType = s.titleType,
        title = s.title,
        taxNo = s.taxNo,
        email = s.email,
        phone = s.phone,
        remark = s.remark,
        amountText = s.amountText,
    )

    private companion object {
        // One key is shared by submit, retryIssue and retryPrint, so registration, issuing and
        // printing can never run at the same time.
        const val KEY_WRITE = "invoice-form-write"
    }
}
