/*
 * Hosts the checkout of one order as a full-height dialog over the order screen: it creates the
 * CheckoutViewModel for the order, renders CheckoutSheetContent with its callbacks, takes payment
 * codes from a keyboard-style scanner (key events while the sheet holds focus) and from the camera
 * launcher, loads the attached member's invoice profiles, and opens the invoice form from the
 * success view. Closing after payment reports onPaid; closing before it reports onDismiss.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.common.rememberCameraScanLauncher
import cn.obnetix.merchant.ui.invoice.InvoiceFormRoute
import cn.obnetix.merchant.ui.invoice.initialInvoiceProfile
import cn.obnetix.merchant.ui.order.detectTapToFocus
import cn.obnetix.merchant.ui.theme.bgColor

/**
 * 收银浮层入口。[invoiceRepository] 非 null 时收款成功页显示「开发票」。
 * 付款完成后关闭 → [onPaid]（带收款结果状态）；未付款关闭 → [onDismiss]。
 */
@Composable
fun CheckoutSheet(
    orderId: String,
    orderQueryRepository: OrderQueryRepository,
    terminalRepository: TerminalRepository,
    invoiceRepository: InvoiceRepository?,
    invoiceProfileRepository: InvoiceProfileRepository?,
    onPaid: (CheckoutUiState) -> Unit,
    onDismiss: () -> Unit,
    queueTicketForced: Boolean = false,
    clock: () -> Long = CheckoutSheetClock,
) {
    val viewModel: CheckoutViewModel = viewModel(key = "checkout-$orderId") {
        CheckoutViewModel(orderId, orderQueryRepository, terminalRepository, queueTicketForced)
    }
    // The view model outlives a dismissed sheet, so each opening reads the amount due again.
    LaunchedEffect(viewModel) { viewModel.reload() }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    val receiptPrinterName = terminal?.receiptPrinterName?.takeIf { it.isNotBlank() } ?: "结账票打印机"

    var invoiceProfiles by remember { mutableStateOf(emptyList<InvoiceProfileDto>()) }
    var invoiceProfile by remember { mutableStateOf<InvoiceProfileDto?>(null) }
    var invoiceProfilesLoading by remember { mutableStateOf(false) }
    var invoiceProfileError by remember { mutableStateOf("") }
    LaunchedEffect(state.memberId) {
        invoiceProfiles = emptyList()
        invoiceProfile = null
        invoiceProfileError = ""
        invoiceProfilesLoading = false
        if (state.memberId.isBlank() || invoiceProfileRepository == null) return@LaunchedEffect
        invoiceProfilesLoading = true
        when (val result = invoiceProfileRepository.listForMember(state.memberId)) {
            is ApiResult.Ok -> {
                invoiceProfiles = result.value
                invoiceProfile = initialInvoiceProfile(result.value)
            }
            else -> invoiceProfileError = ErrorMapper.messageOf(result)
        }
        invoiceProfilesLoading = false
    }
    // 开票表单：实收金额 + 选中的会员开票资料。
    var invoiceTarget by remember { mutableStateOf<Pair<Long, InvoiceProfileDto?>?>(null) }

    val launchCameraScan = rememberCameraScanLauncher { code -> viewModel.submitScan(code) }
    val scannerBuffer = remember { ScannerBuffer() }
    val focusRequester = remember { FocusRequester() }
    val close = { if (state.success) onPaid(state) else onDismiss() }

    Dialog(
        onDismissRequest = { if (!state.submitting) close() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.92f).fillMaxHeight(0.95f),
            shape = MaterialTheme.shapes.large,
            color = bgColor,
        ) {
            Box(
                Modifier
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent { handleScannerKey(it, scannerBuffer, state.canScan, viewModel::submitScan, clock()) }
                    .focusable()
                    .pointerInput(focusRequester) { detectTapToFocus(focusRequester) },
            ) {
                CheckoutSheetContent(
                    state = state,
                    onDismiss = close,
                    launchCameraScan = launchCameraScan,
                    onConfirmCheckout = viewModel::submitCheckout,
                    receiptPrinterName = receiptPrinterName,
                    showInvoiceEntry = invoiceRepository != null,
                    invoiceProfile = invoiceProfile,
                    onOpenInvoice = { cents, profile -> invoiceTarget = cents to profile },
                    onRefresh = viewModel::reload,
                    onPayMethodChange = viewModel::onPayMethodChange,
                    onCashDigit = viewModel::onCashDigit,
                    onCashBackspace = viewModel::onCashBackspace,
                    onCashClear = viewModel::onCashClear,
                    onCashAmount = viewModel::onCashAmount,
                    onMemberSuffixDigit = viewModel::onMemberSuffixDigit,
                    onMemberSuffixBackspace = viewModel::onMemberSuffixBackspace,
                    onMemberSuffixClear = viewModel::onMemberSuffixClear,
                    onLookupMember = viewModel::lookupMember,
                    onAttachMember = viewModel::attachMember,
                    onDetachMember = viewModel::detachMember,
                    onUseBalanceChange = viewModel::onUseBalanceChange,
                    invoiceProfilesLoading = invoiceProfilesLoading,
                    invoiceProfileError = invoiceProfileError,
                    invoiceProfiles = invoiceProfiles,
                    onSelectInvoiceProfile = { invoiceProfile = it },
                    onApplyDiscount = viewModel::applyDiscount,
                    onRemoveDiscount = viewModel::removeDiscount,
                    onRoundModeChange = viewModel::onRoundModeChange,
                    onTogglePrintReceipt = viewModel::onPrintReceiptChange,
                    onTogglePrintQueueTicket = viewModel::onPrintQueueTicketChange,
                )
            }
        }
        LaunchedEffect(Unit) { focusRequester.requestFocus() }
    }

    val target = invoiceTarget
    if (target != null && invoiceRepository != null) {
        InvoiceFormRoute(
            orderId = orderId,
            grossCents = target.first,
            groupId = null,
            initialProfile = target.second,
            invoiceRepository = invoiceRepository,
            invoiceProfileRepository = invoiceProfileRepository,
            terminalRepository = terminalRepository,
            onBack = { invoiceTarget = null },
        )
    }
}
