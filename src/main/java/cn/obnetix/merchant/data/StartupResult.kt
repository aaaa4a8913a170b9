/*
 * Lists the startup outcomes; every case except Retry is Navigable, so a Navigable value never
 * carries a retry message.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.Session

/** Outcome of the startup gate. */
sealed interface StartupResult {
    sealed interface Navigable : StartupResult

    data class Ready(val session: Session) : Navigable
    data object NeedsLogin : Navigable
    data object SeatExpired : Navigable
    data class Retry(val message: String) : StartupResult
    data object Closed : Navigable
}
