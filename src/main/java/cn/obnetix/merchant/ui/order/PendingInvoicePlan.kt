/*
 * Pairs a pending-invoice action with an amount in cents, an optional pending invoice and a
 * notice.
 */
package cn.obnetix.merchant.ui.order

import cn.obnetix.merchant.data.InvoiceDto

internal data class PendingInvoicePlan(
  val action: PendingInvoiceAction,
  val amountCents: Long = 0L,
  val pending: InvoiceDto? = null,
  val notice: String = "",
)
