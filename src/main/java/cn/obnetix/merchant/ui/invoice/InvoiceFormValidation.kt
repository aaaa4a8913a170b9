/*
 * Holds the outcome of validating the invoice form; it is valid only with no errors and a parsed
 * amount.
 */
package cn.obnetix.merchant.ui.invoice

data class InvoiceFormValidation(
    val amountCents: Long? = null,
    val errors: Map<InvoiceField, String> = emptyMap(),
) {
    val isValid: Boolean get() = errors.isEmpty() && amountCents != null

    fun errorFor(field: InvoiceField): String? = errors[field]

    /**
     * Order follows InvoiceField declaration order, not the order checks ran.
     */
    fun firstError(): String? =
        InvoiceField.entries.firstNotNullOfOrNull { errors[it] }
}
