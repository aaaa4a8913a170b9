/*
 * Builds the checkout bottom sheet as a column with three parts: a header, a scrollable middle
 * area and a fixed action bar. All data comes in through CheckoutUiState and the plain parameters,
 * and every user action goes out through a callback, so the function keeps no state of its own
 * besides the scroll position. The middle area switches between a success view and the editable
 * checkout form based on state.success. onDismiss is passed both to the header and to the action
 * bar's cancel.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.data.InvoiceProfileDto
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.common.SectionCard

/**
 * 收银浮层：头部、可滚动内容区与底部操作栏。
 */
@Composable
fun CheckoutSheetContent(
    state: CheckoutUiState,
    onDismiss: () -> Unit,
    launchCameraScan: () -> Unit,
    onConfirmCheckout: () -> Unit,
    receiptPrinterName: String,
    showInvoiceEntry: Boolean,
    invoiceProfile: InvoiceProfileDto?,
    onOpenInvoice: (Long, InvoiceProfileDto?) -> Unit,
    onRefresh: () -> Unit,
    onPayMethodChange: (CheckoutPayMethod) -> Unit,
    onCashDigit: (Char) -> Unit,
    onCashBackspace: () -> Unit,
    onCashClear: () -> Unit,
    onCashAmount: (Long) -> Unit,
    onMemberSuffixDigit: (Char) -> Unit,
    onMemberSuffixBackspace: () -> Unit,
    onMemberSuffixClear: () -> Unit,
    onLookupMember: () -> Unit,
    onAttachMember: (String) -> Unit,
    onDetachMember: () -> Unit,
    onUseBalanceChange: (Boolean) -> Unit,
    invoiceProfilesLoading: Boolean,
    invoiceProfileError: String,
    invoiceProfiles: List<InvoiceProfileDto>,
    onSelectInvoiceProfile: (InvoiceProfileDto) -> Unit,
    onApplyDiscount: (String) -> Unit,
    onRemoveDiscount: () -> Unit,
    onRoundModeChange: (CheckoutRoundMode) -> Unit,
    onTogglePrintReceipt: (Boolean) -> Unit,
    onTogglePrintQueueTicket: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        SheetHeader(
            state,
            onDismiss,
        )

        // weight(1f, fill = false) lets this column be only as tall as its content but never
        // taller than the space left between the header and the action bar, so those two stay on
        // screen while this part scrolls. Because padding comes after verticalScroll, the padding
        // sits inside the scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // After a successful payment, the whole form below the else is replaced by the success
            // view. The action bar under this column is still drawn.
            if (state.success) {
                PaymentSuccess(
                    state,
                    receiptPrinterName,
                    showInvoiceEntry,
                    invoiceProfile,
                    onOpenInvoice,
                )
            } else {
                // The form sections appear in this fixed order: amounts, pay method, member,
                // invoice, submit error, discount, member error and print.
                AmountChainSection(state, onRefresh)

                SectionCard(title = "收款方式") {
                    PayMethodContent(
                        state = state,
                        onPayMethodChange = onPayMethodChange,
                        onRefresh = onRefresh,
                        onCashDigit = onCashDigit,
                        onCashBackspace = onCashBackspace,
                        onCashClear = onCashClear,
                        onCashAmount = onCashAmount,
                    )
                }

                // The member section always shows for MEMBER payment, but for CASH only once a
                // member is attached. For example, CASH with a blank memberId hides it. Any other
                // pay method hides it even when a member is attached.
                if (
                    state.payMethod == CheckoutPayMethod.MEMBER ||
                    (state.payMethod == CheckoutPayMethod.CASH && state.memberId.isNotBlank())
                ) {
                    SectionCard(title = "会员") {
                        MemberContent(
                            state = state,
                            onMemberSuffixDigit = onMemberSuffixDigit,
                            onMemberSuffixBackspace = onMemberSuffixBackspace,
                            onMemberSuffixClear = onMemberSuffixClear,
                            onLookupMember = onLookupMember,
                            onAttachMember = onAttachMember,
                            onDetachMember = onDetachMember,
                            onUseBalanceChange = onUseBalanceChange,
                        )
                    }
                }

                // The invoice card needs both the showInvoiceEntry flag and an attached member,
                // whatever the pay method is.
                if (showInvoiceEntry && state.memberId.isNotBlank()) {
                    AppCard {
                        InvoiceContent(
                            invoiceProfilesLoading = invoiceProfilesLoading,
                            invoiceProfileError = invoiceProfileError,
                            invoiceProfile = invoiceProfile,
                            invoiceProfiles = invoiceProfiles,
                            onSelectInvoiceProfile = onSelectInvoiceProfile,
                            state = state,
                        )
                    }
                }

                // A submit error is drawn only when it is non-null and the pay method is not
                // QRCODE. With QRCODE it is never rendered here.
                state.submitError?.let { submitError ->
                    if (state.payMethod != CheckoutPayMethod.QRCODE) {
                        AppCard {
                            SubmitErrorContent(
                                errorMessage = submitError,
                                onRefresh = onRefresh,
                                state = state,
                            )
                        }
                    }
                }

                SectionCard(title = "优惠") {
                    DiscountContent(
                        state = state,
                        onApplyDiscount = onApplyDiscount,
                        onRemoveDiscount = onRemoveDiscount,
                        onRoundModeChange = onRoundModeChange,
                    )
                }

                // The member error card does not depend on the member section above. It shows
                // whenever memberError is non-null, even when the member section is hidden, and it
                // is placed after the discount section.
                state.memberError?.let { memberError ->
                    AppCard {
                        MemberErrorContent(memberError)
                    }
                }

                SectionCard(title = "打印") {
                    PrintContent(
                        state = state,
                        receiptPrinterName = receiptPrinterName,
                        onTogglePrintReceipt = onTogglePrintReceipt,
                        onTogglePrintQueueTicket = onTogglePrintQueueTicket,
                    )
                }
            }
        }

        // The action bar sits outside the scrolling column, so it stays visible in both the form
        // and the success state. The same onDismiss that closes the header is wired to cancel
        // here.
        CheckoutActionBar(
            state = state,
            launchCameraScan = launchCameraScan,
            onConfirmCheckout = onConfirmCheckout,
            onCancel = onDismiss,
        )
    }
}
