/*
 * Names each input of the invoice form, one entry per field.
 */
package cn.obnetix.merchant.ui.invoice

enum class InvoiceField { Title, TaxNo, Email, Phone, Remark, Amount }
