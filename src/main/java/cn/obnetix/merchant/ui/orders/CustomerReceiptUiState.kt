/*
 * Holds immutable state for the customer receipt form, plus two values derived from it on each
 * read.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.CustomerReceiptOptionsDto

data class CustomerReceiptUiState(
    val orderId: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val options: CustomerReceiptOptionsDto? = null,
    val selectedPrinterId: String = "",
    val scope: CustomerReceiptScope = CustomerReceiptScope.All,
    val selectedBatchNos: Set<Int> = emptySet(),
    val showTotal: Boolean = false,
    val submitting: Boolean = false,
    val closed: Boolean = false,
    val printedCount: Int = 0,
) {
    /**
     * Missing options count as zero, and a null cents conversion also falls back to zero before
     * formatting.
     */
    val payableText: String
        get() = Money.format(Money.toCents(options?.payableAmount ?: 0.0) ?: 0L)

    /**
     * Batches scope needs at least one batch chosen; other scopes need only a printer.
     */
    val canSubmit: Boolean
        get() = !submitting &&
            selectedPrinterId.isNotBlank() &&
            (scope != CustomerReceiptScope.Batches || selectedBatchNos.isNotEmpty())
}
