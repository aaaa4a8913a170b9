/*
 * Exposes reservation operations as suspend calls that each forward to the injected
 * MerchantRepository in one step, adding no caching, retry or state of its own. Results come back
 * as the same ApiResult, so callers handle Ok, ApiError, Network and Parse themselves. The only
 * reshaping is that endpoints answering with OkDto collapse to ApiResult<Unit> through asUnit at
 * the bottom. Deposit, invite and guest listing and creation take a reservation id, while revoking
 * an invite and editing, deleting or linking a guest take only that item's own id.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class ReservationRepository(private val merchant: MerchantRepository) {
    suspend fun availability(date: String, session: String?): ApiResult<AvailabilityDto> =
        merchant.reservationAvailability(date, session)

    /**
     * Paging defaults to page 1 with 50 rows, and a null date, session or status is passed on
     * unchanged to the merchant call.
     */
    suspend fun list(date: String?, session: String?, status: String?, page: Int = 1, pageSize: Int = 50): ApiResult<ReservationListDto> =
        merchant.listReservations(date, session, status, page, pageSize)

    suspend fun get(id: String): ApiResult<ReservationDto> = merchant.getReservation(id)

    suspend fun create(body: CreateReservationRequest): ApiResult<ReservationDto> = merchant.createReservation(body)

    suspend fun update(id: String, body: UpdateReservationRequest): ApiResult<ReservationDto> =
        merchant.updateReservation(id, body)

    suspend fun confirm(id: String, body: ConfirmReservationRequest): ApiResult<ReservationDto> =
        merchant.confirmReservation(id, body)

    suspend fun reject(id: String, reason: String?): ApiResult<ReservationDto> =
        merchant.rejectReservation(id, reason.orEmpty())

    suspend fun cancel(id: String, reason: String?, depositAction: String?): ApiResult<ReservationDto> =
        merchant.cancelReservation(id, reason.orEmpty(), depositAction.orEmpty())

    /**
     * Wraps the flag in a SeatReservationRequest, so callers never build the request body
     * themselves.
     */
    suspend fun seat(id: String, bringDishes: Boolean): ApiResult<ReservationDto> =
        merchant.seatReservation(id, SeatReservationRequest(bringDishes))

    /**
     * Only success or failure is reported here, because asUnit drops the OkDto payload.
     */
    suspend fun complete(id: String): ApiResult<Unit> = merchant.completeReservation(id).asUnit()

    suspend fun noShow(id: String): ApiResult<Unit> = merchant.noShowReservation(id).asUnit()

    suspend fun confirmDish(id: String, dishId: String): ApiResult<Unit> =
        merchant.confirmReservationDish(id, dishId).asUnit()

    /**
     * Returns a NativeDepositResultDto rather than a deposit record, unlike the offline path
     * below.
     */
    suspend fun createNativeDeposit(id: String): ApiResult<NativeDepositResultDto> =
        merchant.createNativeReservationDeposit(id)

    /**
     * The amount is a whole number of cents, so 12.50 in currency is passed as 1250.
     */
    suspend fun createOfflineDeposit(id: String, amountCents: Long, note: String?): ApiResult<ReservationDepositDto> =
        merchant.createOfflineReservationDeposit(id, amountCents, note.orEmpty())

    suspend fun deposits(id: String): ApiResult<List<ReservationDepositDto>> =
        merchant.listReservationDeposits(id)

    suspend fun deposit(id: String, depositId: String): ApiResult<ReservationDepositDto> =
        merchant.getReservationDeposit(id, depositId)

    suspend fun refundDeposit(id: String, depositId: String): ApiResult<ReservationDepositDto> =
        merchant.refundReservationDeposit(id, depositId)

    suspend fun invites(id: String): ApiResult<ReservationInviteListDto> =
        merchant.listReservationInvites(id)

    suspend fun createInvite(id: String, body: CreateReservationInviteRequest): ApiResult<ReservationInviteDto> =
        merchant.createReservationInvite(id, body)

    /**
     * Keyed by inviteId alone, so no reservation id is needed to revoke.
     */
    suspend fun revokeInvite(inviteId: String): ApiResult<Unit> =
        merchant.revokeReservationInvite(inviteId).asUnit()

    suspend fun guests(id: String): ApiResult<ReservationGuestListDto> =
        merchant.listReservationGuests(id)

    suspend fun createGuest(id: String, body: CreateReservationGuestRequest): ApiResult<ReservationGuestViewDto> =
        merchant.createReservationGuest(id, body)

    suspend fun updateGuest(guestId: String, body: UpdateReservationGuestRequest): ApiResult<ReservationGuestViewDto> =
        merchant.updateReservationGuest(guestId, body)

    suspend fun deleteGuest(guestId: String): ApiResult<Unit> = merchant.deleteReservationGuest(guestId).asUnit()

    suspend fun guestInvite(guestId: String): ApiResult<ReservationGuestLinkDto> =
        merchant.guestReservationInvite(guestId)
}

// Maps a successful OkDto result to Unit; errors pass through unchanged.
private fun ApiResult<OkDto>.asUnit(): ApiResult<Unit> = when (this) {
    is ApiResult.Ok -> ApiResult.Ok(Unit)
    is ApiResult.ApiError -> this
    is ApiResult.Network -> this
    is ApiResult.Parse -> this
}
