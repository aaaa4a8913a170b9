/*
 * Carries a pending-invoice confirmation message and whether the amount changed.
 */
package cn.obnetix.merchant.ui.order

internal data class PendingInvoiceConfirmation(
  val message: String,
  val amountChanged: Boolean,
)
