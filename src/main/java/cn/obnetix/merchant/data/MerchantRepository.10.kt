/*
 * Exposes the merchant's reservation actions as suspend functions: completing, marking no-show,
 * confirming dishes, creating, listing and refunding deposits, and listing and creating invites.
 * Each method obtains the client through currentApi() inside the block given to requestInSession
 * and returns that call's ApiResult to the caller.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository {

    suspend fun completeReservation(id: String): ApiResult<OkDto> = requestInSession {
        currentApi().completeReservation(id)
    }

    suspend fun noShowReservation(id: String): ApiResult<OkDto> = requestInSession {
        currentApi().noShowReservation(id)
    }

    suspend fun confirmReservationDish(id: String, dishId: String): ApiResult<OkDto> = requestInSession {
        currentApi().confirmReservationDish(id, dishId)
    }

    suspend fun createNativeReservationDeposit(id: String): ApiResult<NativeDepositResultDto> = requestInSession {
        // A native deposit sends only the method "native", with no amount or note, unlike the
        // offline variant.
        currentApi().createNativeReservationDeposit(id, CreateDepositRequest(method = "native"))
    }

    suspend fun createOfflineReservationDeposit(
        id: String,
        amountCents: Long,
        note: String,
    ): ApiResult<ReservationDepositDto> = requestInSession {
        // The offline request carries the caller's amount in cents and note together with the
        // method "offline".
        currentApi().createOfflineReservationDeposit(
            id,
            CreateDepositRequest(method = "offline", note = note, amountCents = amountCents),
        )
    }

    // Unwraps the deposit list from its wrapper; errors are passed through unchanged.
    suspend fun listReservationDeposits(id: String): ApiResult<List<ReservationDepositDto>> =
        when (val result = requestInSession<ReservationDepositListDto> {
            // The explicit type argument fixes the wrapper type that the when below unwraps.
            currentApi().listReservationDeposits(id)
        }) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.list)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    suspend fun getReservationDeposit(id: String, depositId: String): ApiResult<ReservationDepositDto> = requestInSession {
        currentApi().getReservationDeposit(id, depositId)
    }

    suspend fun refundReservationDeposit(id: String, depositId: String): ApiResult<ReservationDepositDto> = requestInSession {
        currentApi().refundReservationDeposit(id, depositId)
    }

    /**
     * Unlike deposits, the invite list is returned still inside its wrapper DTO.
     */
    suspend fun listReservationInvites(id: String): ApiResult<ReservationInviteListDto> = requestInSession {
        currentApi().listReservationInvites(id)
    }

    suspend fun createReservationInvite(id: String, body: CreateReservationInviteRequest): ApiResult<ReservationInviteDto> = requestInSession {
        currentApi().createReservationInvite(id, body)
    }

}
