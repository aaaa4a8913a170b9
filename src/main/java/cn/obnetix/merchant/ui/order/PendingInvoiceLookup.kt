/*
 * Reports a pending-invoice lookup as nothing found, a found plan, or a failure message.
 */
package cn.obnetix.merchant.ui.order

internal sealed interface PendingInvoiceLookup {
  data object None : PendingInvoiceLookup
  data class Found(val plan: PendingInvoicePlan) : PendingInvoiceLookup
  data class Failed(val message: String) : PendingInvoiceLookup
}
