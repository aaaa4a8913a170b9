/*
 * Holds the inputs of the checkout sheet entry: a terminal id, a selected index, three
 * repositories, the buyer and invoice callbacks and three integer values. Each invoke calls
 * restartCheckoutSheetEntry again with them, plus the composer and int it receives.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.runtime.Composer
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository

internal class CheckoutSheetEntryRestartLambda(
    val defaultTermId: String,
    val selectedIndex: Int,
    val orderQueryRepo: OrderQueryRepository,
    val terminalRepo: TerminalRepository,
    val onEnrollBuyer: (String) -> Unit,
    val onRefreshBuyers: () -> Unit,
    val showExport: Boolean,
    val onBuyerIdsSnapshot: (List<BuyerIdListItemDto>) -> Unit,
    val editable: Boolean,
    val invoiceProfileRepository: InvoiceProfileRepository,
    val onInvoiceFieldChange: (String, String) -> Unit,
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, force: Int) {
        // Repository fields are forwarded by reference, so a replay reuses the instances captured
        // at construction.
        restartCheckoutSheetEntry(defaultTermId, selectedIndex, orderQueryRepo, terminalRepo, onEnrollBuyer, onRefreshBuyers, showExport, onBuyerIdsSnapshot, editable, invoiceProfileRepository, onInvoiceFieldChange, changed, changed1, defaults, composer, force)
    }
}
