package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

// Reservation and table-group calls, each of which runs through the shared session request helper
// (requestInSession) against the API returned by currentApi().
class MerchantRepository {
    /**
     * Discards whatever payload a successful call returns and yields Ok(Unit), so callers learn
     * only that the cancel went through. ApiError, Network and Parse results pass through
     * unchanged. The when has no else branch, so a new ApiResult variant must get a branch here
     * before this compiles.
     */
    suspend fun cancelTableGroup(id: String): ApiResult<Unit> =
        when (val r = requestInSession { currentApi().cancelTableGroup(id) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    suspend fun reservationAvailability(date: String, session: String): ApiResult<AvailabilityDto> =
        requestInSession { currentApi().reservationAvailability(date, session) }

    /**
     * Null page or pageSize is forwarded as is; no default paging is chosen here.
     */
    suspend fun listReservations(date: String, session: String, status: String, page: Int?, pageSize: Int?): ApiResult<ReservationListDto> =
        requestInSession { currentApi().listReservations(date, session, status, page, pageSize) }

    suspend fun getReservation(id: String): ApiResult<ReservationDto> =
        requestInSession { currentApi().getReservation(id) }

    suspend fun createReservation(body: CreateReservationRequest): ApiResult<ReservationDto> =
        requestInSession { currentApi().createReservation(body) }

    suspend fun updateReservation(id: String, body: UpdateReservationRequest): ApiResult<ReservationDto> =
        requestInSession { currentApi().updateReservation(id, body) }

    suspend fun confirmReservation(id: String, body: ConfirmReservationRequest): ApiResult<ReservationDto> =
        requestInSession { currentApi().confirmReservation(id, body) }

    /**
     * Wraps the plain reason string in RejectReservationRequest, so callers never build the
     * request body themselves.
     */
    suspend fun rejectReservation(id: String, reason: String): ApiResult<ReservationDto> =
        requestInSession { currentApi().rejectReservation(id, RejectReservationRequest(reason)) }

    /**
     * Packs reason and depositAction into CancelReservationRequest in that order; neither value is
     * checked here.
     */
    suspend fun cancelReservation(id: String, reason: String, depositAction: String): ApiResult<ReservationDto> =
        requestInSession { currentApi().cancelReservation(id, CancelReservationRequest(reason, depositAction)) }

    /**
     * The caller's body is forwarded unchanged, as in create, update and confirm.
     */
    suspend fun seatReservation(id: String, body: SeatReservationRequest): ApiResult<ReservationDto> =
        requestInSession { currentApi().seatReservation(id, body) }

}
