/*
 * A view model for a customer-receipt print sheet. Its single StateFlow holds the order, the
 * loaded options and the user's choices. open fetches the options through the terminal repository
 * and fills in the printer, batch and total defaults. The selection methods then edit that state
 * until submit sends a snapshot as one print request. Every editing method returns early while
 * submitting is true, so the snapshot taken at submit still matches the screen until the request
 * ends.
 */
package cn.obnetix.merchant.ui.orders

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.InFlight
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.PrintCustomerReceiptRequest
import cn.obnetix.merchant.data.TerminalRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Customer receipt sheet VM. After any await we re-check `_state.value.orderId` and drop the
 * result if the sheet was switched to another order or closed. Submits are guarded by [InFlight]
 * keyed `print-customer-receipt:<orderId>`; loading does not take a key.
 */
class CustomerReceiptViewModel(
    private val repository: OrderQueryRepository,
    private val terminalRepository: TerminalRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CustomerReceiptUiState())
    val state: StateFlow<CustomerReceiptUiState> = _state.asStateFlow()

    /**
     * begin returning false makes submit return, so one key is posted at most once at a time.
     */
    private val inFlight = InFlight()

    /** Opens the sheet for [orderId] and loads its options. Ignored while a submit is in flight. */
    fun open(orderId: String) {
        // A reopen here would replace the state, and the running submit's orderId check would then
        // discard its result.
        if (_state.value.submitting) return
        // Fresh sheet, loading.
        _state.value = CustomerReceiptUiState(
            orderId = orderId,
            loading = true,
        )
        // Each open starts its own load. Repeated opens of the same order all pass the orderId
        // check, so whichever load finishes last sets the options.
        viewModelScope.launch {
            val result = terminalRepository.withTerminal { terminalId ->
                repository.customerReceiptOptions(orderId, terminalId)
            }
            // Drop if the order/sheet changed or closed while the call was in flight.
            if (_state.value.orderId != orderId) return@launch
            if (result is ApiResult.Ok) {
                val opts = result.value
                // Default batch selection = the last batch.
                val lastBatch = opts.batches.lastOrNull()?.batchNo
                _state.update {
                    it.copy(
                        loading = false,
                        error = null,
                        options = opts,
                        selectedPrinterId = opts.defaultPrinterId,
                        selectedBatchNos = if (lastBatch != null) setOf(lastBatch) else emptySet(),
                        showTotal = opts.showTotalDefault,
                    )
                }
            } else {
                // Any result that is not Ok becomes a message through ErrorMapper. options keeps
                // the null it got from the fresh state at open.
                _state.update { it.copy(loading = false, error = ErrorMapper.messageOf(result)) }
            }
        }
    }

    fun selectPrinter(printerId: String) {
        if (_state.value.submitting) return
        _state.update { it.copy(selectedPrinterId = printerId) }
    }

    fun selectScope(scope: CustomerReceiptScope) {
        if (_state.value.submitting) return
        _state.update { it.copy(scope = scope) }
    }

    /** Multi-select toggle of a batch; only meaningful in [CustomerReceiptScope.Batches]. */
    fun toggleBatch(batchNo: Int) {
        if (_state.value.submitting) return
        _state.update {
            // For example, starting from {3}, toggling 1 gives {1, 3} and toggling 3 again gives
            // {1}.
            val next = if (batchNo in it.selectedBatchNos) it.selectedBatchNos - batchNo else it.selectedBatchNos + batchNo
            it.copy(selectedBatchNos = next)
        }
    }

    fun setShowTotal(show: Boolean) {
        if (_state.value.submitting) return
        _state.update { it.copy(showTotal = show) }
    }

    /** Submit the chosen scope/batches. */
    fun submit() {
        val snapshot = _state.value
        if (!snapshot.canSubmit) return
        val key = "$KEY_PRINT${snapshot.orderId}"
        // The key carries the orderId, so a second tap for the same order is ignored while the
        // first runs.
        if (!inFlight.begin(key)) return
        // This is set before launching, so the editing guards lock at once rather than when the
        // coroutine starts.
        _state.update { it.copy(error = null, submitting = true) }
        viewModelScope.launch {
            try {
                val request = PrintCustomerReceiptRequest(
                    printerId = snapshot.selectedPrinterId,
                    scope = snapshot.scope.wire,
                    batchNos = if (snapshot.scope == CustomerReceiptScope.Batches) {
                        // Sorting sends the batch numbers in ascending order whatever the toggle
                        // order was, so {3, 1} goes out as [1, 3].
                        snapshot.selectedBatchNos.sorted()
                    } else {
                        emptyList()
                    },
                    showTotal = snapshot.showTotal,
                )
                // If the sheet was dismissed or switched mid-submit, stop.
                if (_state.value.orderId != snapshot.orderId) return@launch
                val result = repository.printCustomerReceipt(snapshot.orderId, request)
                if (result is ApiResult.Ok) {
                    _state.update {
                        // printedCount is the number of entries in the printed list the server
                        // returns.
                        it.copy(submitting = false, closed = true, printedCount = result.value.printed.size)
                    }
                } else {
                    // Clearing submitting lets the user change choices and retry.
                    _state.update { it.copy(error = ErrorMapper.messageOf(result), submitting = false) }
                }
            } finally {
                // This runs on success, error, the early return and cancellation alike, so the key
                // never stays held.
                inFlight.end(key)
            }
        }
    }

    /** Dismiss the sheet. Ignored while a submit is in flight. */
    fun dismiss() {
        if (_state.value.submitting) return
        // A blank state has no orderId, so any load still running fails its orderId check and is
        // dropped.
        _state.value = CustomerReceiptUiState()
    }

    private companion object {
        const val KEY_PRINT = "print-customer-receipt:"
    }
}
