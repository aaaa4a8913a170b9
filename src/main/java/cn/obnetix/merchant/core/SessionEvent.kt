/*
 * Maps API errors to session-level events; unmatched errors give null.
 */
package cn.obnetix.merchant.core

sealed interface SessionEvent {
    data object Unauthorized : SessionEvent
    data object SeatExpired : SessionEvent
    data object StoreClosed : SessionEvent

    companion object {
        /**
         * Checks run in order, so an error matching several maps to the first.
         */
        fun from(error: ApiResult.ApiError): SessionEvent? = when {
            error.isUnauthorized() -> Unauthorized
            error.isSeatExpired() -> SeatExpired
            error.isStoreClosed() -> StoreClosed
            else -> null
        }
    }
}
