/*
 * Names what to do with a pending invoice: nothing, issue it, or recreate it.
 */
package cn.obnetix.merchant.ui.order

internal enum class PendingInvoiceAction { NONE, ISSUE, RECREATE }
