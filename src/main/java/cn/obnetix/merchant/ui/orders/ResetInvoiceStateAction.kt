/*
 * Callback that makes one history entry the invoice target and resets the title, tax number and
 * type fields to a blank starting form.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.data.BanquetHistoryDto

internal class ResetInvoiceStateAction(
    private val h: BanquetHistoryDto,
    private val invoiceTargetState: MutableState<BanquetHistoryDto?>,
    private val invoiceTitleState: MutableState<String>,
    private val invoiceTaxNoState: MutableState<String>,
    private val invoiceTypeState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        invoiceTargetState.value = h
        // Title and tax number start empty, so values typed for a previous entry are dropped.
        invoiceTitleState.value = ""
        invoiceTaxNoState.value = ""
        // New invoice requests start as a personal invoice
        invoiceTypeState.value = "personal"
    }
}
