/*
 * Captures the amount paid and the receipt and queue-ticket print results of a finished fast-food
 * checkout, built from checkout state.
 */
package cn.obnetix.merchant.ui.fastfood

import cn.obnetix.merchant.data.PrintResultDto
import cn.obnetix.merchant.ui.checkout.CheckoutUiState

data class FastFoodPayment(
    val paidCents: Long,
    val estimated: Boolean = false,
    val receiptResult: PrintResultDto? = null,
    val ticketResult: PrintResultDto? = null,
) {
    companion object {
        fun from(state: CheckoutUiState): FastFoodPayment? {
            // Without a paid amount there is no payment yet, so null is returned rather than a
            // zero-cent record.
            val paidCents = state.paidCents ?: return null
            return FastFoodPayment(
                paidCents = paidCents,
                estimated = state.paidAmountIsEstimated,
                receiptResult = state.printResult,
                ticketResult = state.queueTicketResult,
            )
        }
    }
}
