/*
 * Holds the result of checking a new reservation form: per-field error messages plus the computed
 * deposit, dish total and deposit ceiling, all in cents.
 */
package cn.obnetix.merchant.ui.reservation

/**
 * Client-side guardrails for creating a reservation. All money is in integer cents.
 */
data class ReservationValidation(
    val errors: Map<ReservationField, String> = emptyMap(),
    /** Cents to charge as deposit. Null = can't charge. */
    val depositCents: Long? = null,
    val dishTotalCents: Long = 0L,
    /** Configured single-charge deposit ceiling. */
    val depositCapCents: Long = 0L,
) {
    /**
     * The form is valid only with no field errors and a computed deposit; a null deposit alone
     * blocks it.
     */
    val isValid: Boolean get() = errors.isEmpty() && depositCents != null
    fun errorFor(field: ReservationField): String? = errors[field]
    fun firstError(): String? = errors.values.firstOrNull()
}
