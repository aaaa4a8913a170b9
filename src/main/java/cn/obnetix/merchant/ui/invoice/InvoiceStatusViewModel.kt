/*
 * Drives the invoice section for one order or one group: it loads the first invoice, issues,
 * prints and voids it, and exposes everything through one StateFlow. Loads use a counter so that
 * only the newest request may write results. Issue, print and void share one in-flight key, so
 * only one write action can run at a time. Every outcome becomes a notice or an actionError string
 * and is never thrown. Issuing moves straight into printing inside the same coroutine and under
 * the same lock.
 */
package cn.obnetix.merchant.ui.invoice

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.InvoiceDto
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.data.TerminalRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InvoiceStatusViewModel(
    private val repository: InvoiceRepository,
    private val terminalRepository: TerminalRepository? = null
) : ViewModel() {

    /**
     * Bumped by load, loadForGroup and clear. A coroutine that sees a different value after its
     * request returns drops its result.
     */
    private var loadToken = 0
    private val _state = MutableStateFlow(InvoiceSectionUiState())
    val state: StateFlow<InvoiceSectionUiState> = _state.asStateFlow()
    private val inFlight = InFlight()

    fun load(orderId: String) {
        if (orderId.isBlank()) return
        // For example, load("A") takes token 1 and load("B") takes token 2. When A's reply
        // arrives, 1 ≠ 2, so A's reply is ignored.
        val token = ++loadToken
        _state.update {
            it.copy(
                orderId = orderId,
                invoice = if (it.orderId == orderId) it.invoice else null,
                loading = !(it.orderId == orderId && it.invoice != null),
                groupId = "",
                errorMessage = null
            )
        }
        viewModelScope.launch {
            val result = repository.listByOrder(orderId)
            if (token != loadToken) return@launch
            when (result) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        invoice = result.value.firstOrNull(),
                        loading = false,
                        loaded = true,
                        errorMessage = null
                    )
                }
                else -> _state.update {
                    it.copy(
                        loading = false,
                        loaded = false,
                        errorMessage = ErrorMapper.messageOf(result)
                    )
                }
            }
        }
    }

    fun loadForGroup(groupId: String) {
        if (groupId.isBlank()) return
        val token = ++loadToken
        _state.update {
            it.copy(
                orderId = "",
                groupId = groupId,
                invoice = if (it.groupId == groupId) it.invoice else null,
                loading = !(it.groupId == groupId && it.invoice != null),
                errorMessage = null
            )
        }
        viewModelScope.launch {
            val result = repository.listByGroup(groupId)
            if (token != loadToken) return@launch
            when (result) {
                is ApiResult.Ok -> _state.update {
                    it.copy(
                        invoice = result.value.firstOrNull(),
                        loading = false,
                        loaded = true,
                        errorMessage = null
                    )
                }
                else -> _state.update {
                    it.copy(
                        loading = false,
                        loaded = false,
                        errorMessage = ErrorMapper.messageOf(result)
                    )
                }
            }
        }
    }

    fun retry() {
        val current = _state.value
        when {
            // groupId is checked first. If both are blank, retry does nothing.
            current.groupId.isNotBlank() -> loadForGroup(current.groupId)
            current.orderId.isNotBlank() -> load(current.orderId)
            else -> Unit
        }
    }

    fun clear() {
        // Bumping the token makes any load still in flight discard its reply after the reset.
        loadToken += 1
        _state.value = InvoiceSectionUiState()
    }

    /**
     * 一键开票并打印：开票成功后立即切成已开票状态并打印发票信息单。
     * 失败不抛异常，原因写进 actionError，界面停在可重试。
     */
    fun issueAndPrint() {
        val invoice = _state.value.invoice ?: return
        if (!_state.value.canIssue) return
        // KEY_WRITE is shared with print and void. While any of them runs, a second tap returns
        // here without changing state.
        if (!inFlight.begin(KEY_WRITE)) return
        _state.update { it.copy(action = InvoiceAction.Issue, actionError = null, notice = null) }
        val token = loadToken
        viewModelScope.launch {
            try {
                when (val result = repository.issue(invoice.id)) {
                    is ApiResult.Ok -> {
                        // 开票成功，界面立刻切成「已开票」，再打印。
                        _state.update { it.copy(invoice = if (token == loadToken) result.value else it.invoice) }
                        printInternal(invoiceOf = result.value)
                    }
                    else -> _state.update {
                        it.copy(
                            action = null,
                            actionError = "开票失败：${ErrorMapper.messageOf(result)}"
                        )
                    }
                }
            } finally {
                // Runs on success, failure and cancellation alike, so the write key is always
                // released.
                inFlight.end(KEY_WRITE)
            }
        }
    }

    /** 仅打印已开票据（补打）。 */
    fun print() {
        // The invoice is read once here. The coroutine prints this snapshot even if the state
        // changes before it runs.
        val invoice = _state.value.invoice ?: return
        if (!_state.value.canPrint) return
        if (!inFlight.begin(KEY_WRITE)) return
        _state.update { it.copy(action = InvoiceAction.Print, actionError = null, notice = null) }
        viewModelScope.launch {
            try {
                printInternal(invoiceOf = invoice)
            } finally {
                inFlight.end(KEY_WRITE)
            }
        }
    }

    /**
     * 作废已开发票；成功后本地把票据标记为 void，界面即可重新开票。
     * 错误不抛，actionError 给原因，界面停留。
     */
    fun void() {
        val invoice = _state.value.invoice ?: return
        if (!_state.value.canVoid) return
        if (!inFlight.begin(KEY_WRITE)) return
        _state.update { it.copy(action = InvoiceAction.Void, actionError = null, notice = null) }
        val token = loadToken
        viewModelScope.launch {
            try {
                when (val result = repository.void(invoice.id)) {
                    is ApiResult.Ok -> _state.update {
                        it.copy(
                            invoice = if (token == loadToken) invoice.copy(status = "void") else it.invoice,
                            action = null,
                            notice = "发票已作废，可重新开票"
                        )
                    }
                    else -> _state.update {
                        it.copy(action = null, actionError = "作废失败：${ErrorMapper.messageOf(result)}")
                    }
                }
            } finally {
                inFlight.end(KEY_WRITE)
            }
        }
    }

    /**
     * Clears only the error text. Action and invoice stay as they are.
     */
    fun dismissActionError() = _state.update { it.copy(actionError = null) }
    fun dismissNotice() = _state.update { it.copy(notice = null) }

    /**
     * 实际调用打印，结果写成提示文案。
     * 失败给「可重试打印」提示（再次 print() 即可重打）；不抛异常、不阻塞界面。
     */
    private suspend fun printInternal(invoiceOf: InvoiceDto) {
        // Needed when called from issueAndPrint, whose action is still Issue at this point.
        _state.update { it.copy(action = InvoiceAction.Print) }
        when (val result = doPrint(invoiceOf.id)) {
            is ApiResult.Ok -> {
                val pr = result.value
                _state.update {
                    // A transport Ok can still carry pr.ok=false. That path reports pr.error, or a
                    // default reason when it is blank, as a retryable actionError.
                    if (pr.ok) {
                        // A blank printerName falls back to a generic printer label in the notice.
                        val device = pr.printerName.ifBlank { "结账票打印机" }
                        it.copy(action = null, actionError = null, notice = "发票信息单已打印（$device）")
                    } else {
                        val reason = pr.error.ifBlank { "未知原因" }
                        it.copy(action = null, actionError = "发票信息单未打印：$reason。可重试打印")
                    }
                }
            }
            else -> _state.update {
                it.copy(
                    action = null,
                    actionError = "打印请求失败：${ErrorMapper.messageOf(result)}。可重试打印"
                )
            }
        }
    }

    /**
     * 打印实际下发点：注入 [TerminalRepository] 时经 [TerminalRepository.withTerminal]
     * 取得 terminalId 后打印；否则 terminalId 传 null。
     */
    private suspend fun doPrint(invoiceId: String): ApiResult<PrintResultDto> {
        val tr = terminalRepository
            ?: return repository.print(invoiceId, terminalId = null)
        // The print call runs inside withTerminal's lambda, which supplies the terminalId.
        return tr.withTerminal { terminalId -> repository.print(invoiceId, terminalId) }
    }

    private companion object {
        /**
         * This one shared key is the lock for all three write actions.
         */
        const val KEY_WRITE = "invoice-status-write"
    }
}
