/*
 * Replays a checkout sheet call. The class stores every argument the sheet received: UI state,
 * layout and invoice settings, buyer ids text, the event callbacks and six integer values. Each
 * invoke passes them back to restartCheckoutSheet, followed by the composer and int it is given.
 * The fields are fixed when the object is built, so every replay uses those captured values, and
 * new inputs need a new instance.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.obnetix.merchant.data.InvoiceProfileDto

/**
 * The changed, changed1, changed2, changed3, defaults and defaults1 values are only forwarded
 * here; nothing in this class reads or alters them.
 */
internal class CheckoutSheetRestartLambda(
    val state: CheckoutUiState,
    val modifier: Modifier,
    val title: String,
    val showInvoice: Boolean,
    val supportedInvoiceTypes: List<String>,
    val invoiceProfile: InvoiceProfileDto?,
    val showSaveProfile: Boolean,
    val buyerIdsText: String,
    val onPayMethodChange: (CheckoutPayMethod) -> Unit,
    val onSetInvoiceField: (String, String) -> Unit,
    val onRefresh: () -> Unit,
    val onRememberInvoiceChange: (Boolean) -> Unit,
    val onBuyerTypeChange: (CheckoutBuyerIdType) -> Unit,
    val onCountryChange: (String) -> Unit,
    val onBuyerIdsTextChange: (String) -> Unit,
    val onCashDigit: (Char) -> Unit,
    val onCashBackspace: () -> Unit,
    val onCashClear: () -> Unit,
    val onCashAmount: (Long) -> Unit,
    val onTerminalUploadImage: (String) -> Unit,
    val onMemberSuffixDigit: (Char) -> Unit,
    val onMemberSuffixBackspace: () -> Unit,
    val onMemberSuffixClear: () -> Unit,
    val onLookupMember: () -> Unit,
    val onAttachMember: (String) -> Unit,
    val onDetachMember: () -> Unit,
    val onUseBalanceChange: (Boolean) -> Unit,
    val onUseBuyer: (String) -> Unit,
    val onClose: () -> Unit,
    val onPrint: () -> Unit,
    val onPrintLabel: () -> Unit,
    val onSaveInvoiceProfile: () -> Unit,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val defaults: Int,
    val defaults1: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        // Arguments are positional, so adding or reordering a constructor property needs the same
        // change here and in restartCheckoutSheet. Otherwise callbacks of the same type, such as
        // onCashBackspace and onCashClear, would silently trade places.
        restartCheckoutSheet(state, modifier, title, showInvoice, supportedInvoiceTypes, invoiceProfile, showSaveProfile, buyerIdsText, onPayMethodChange, onSetInvoiceField, onRefresh, onRememberInvoiceChange, onBuyerTypeChange, onCountryChange, onBuyerIdsTextChange, onCashDigit, onCashBackspace, onCashClear, onCashAmount, onTerminalUploadImage, onMemberSuffixDigit, onMemberSuffixBackspace, onMemberSuffixClear, onLookupMember, onAttachMember, onDetachMember, onUseBalanceChange, onUseBuyer, onClose, onPrint, onPrintLabel, onSaveInvoiceProfile, changed, changed1, changed2, changed3, defaults, defaults1, composer, force)
    }
}
