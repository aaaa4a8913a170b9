/*
 * Lists the actions on an invoice, each paired with its display label.
 */
package cn.obnetix.merchant.ui.invoice

enum class InvoiceAction(val label: String) { Issue("开票"), Void("作废"), Print("打印发票信息单") }
