/*
 * Reloads a reservation's invites and guests together and writes both into the view model state,
 * but only if no newer load has changed the token in the meantime.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.core.ApiResult
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

internal class ReloadInvites(
    private val token: Int,
    private val viewModel: ReservationViewModel,
    private val reservationId: String,
) {
    suspend operator fun invoke() {
        // coroutineScope returns only when both fetches have finished, and cancels the other one
        // if either throws.
        val (invitesResult, guestsResult) = coroutineScope {
            ReloadInvitesFetch(viewModel, reservationId).invoke(this)
        }
        // token 已变则丢弃本批结果
        if (token != viewModel.inviteLoadToken) return
        // A failed result keeps the previous list but still clears its loading flag and stores the
        // error from pageErrorOrNull.
        viewModel._state.update { s ->
            s.copy(
                invites = (invitesResult as? ApiResult.Ok)?.value?.list ?: s.invites,
                invitesLoading = false,
                invitesError = with(viewModel) { invitesResult.pageErrorOrNull() },
                guests = (guestsResult as? ApiResult.Ok)?.value?.list ?: s.guests,
                guestsLoading = false,
                guestsError = with(viewModel) { guestsResult.pageErrorOrNull() },
            )
        }
    }
}
