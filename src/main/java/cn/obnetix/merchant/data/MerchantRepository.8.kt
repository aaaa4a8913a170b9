/*
 * Runs the merchant API's table-group and banquet-table calls through requestInSession, which
 * turns each call's ApiEnvelope into an ApiResult. The checkout and refund methods hand back the
 * typed payload, while the dissolve, cancel and membership methods keep only whether the call
 * succeeded.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

// This file shows part 8 of 18 of the MerchantRepository class. This part holds the
// table and table-group operations: cancelling a banquet table, checking out and
// scanning out a table group, refunding a group deposit, dissolving a group, and
// changing group membership.
//
// Members used here but declared in other parts of the class:
//   private suspend fun <T> requestInSession(block: suspend () -> ApiEnvelope<T>): ApiResult<T>
//   fun currentApi(): MerchantApi
class MerchantRepository {

    /**
     * Returns the same GroupCheckoutResultDto type as scanCheckoutTableGroup; only the body type
     * and the API method called differ.
     */
    suspend fun checkoutTableGroup(groupId: String, body: GroupCheckoutBody):
        ApiResult<GroupCheckoutResultDto> = requestInSession { currentApi().checkoutTableGroup(groupId, body) }

    suspend fun scanCheckoutTableGroup(groupId: String, body: GroupScanCheckoutBody):
        ApiResult<GroupCheckoutResultDto> = requestInSession { currentApi().scanCheckoutTableGroup(groupId, body) }

    /**
     * The group id and body go to the API as given, and the RetryDepositRefundDto payload is
     * returned without change.
     */
    suspend fun retryGroupDepositRefund(groupId: String, body: RetryDepositRefundBody):
        ApiResult<RetryDepositRefundDto> =
        requestInSession { currentApi().retryGroupDepositRefund(groupId, body) }

    /**
     * Success is rewrapped as Ok(Unit) so the payload is dropped, while every failure case returns
     * r itself, keeping its details for the caller.
     */
    suspend fun dissolveTableGroup(id: String): ApiResult<Unit> = when (val r = requestInSession {
        currentApi().dissolveTableGroup(id)
    }) {
        is ApiResult.Ok -> ApiResult.Ok(Unit)
        is ApiResult.ApiError -> r
        is ApiResult.Network -> r
        is ApiResult.Parse -> r
    }

    /**
     * Both ids go to the API unchanged; the result is reduced to Unit in the same way as
     * dissolveTableGroup.
     */
    suspend fun cancelBanquetEventTable(id: String, tableId: String): ApiResult<Unit> =
        when (val r = requestInSession { currentApi().cancelBanquetEventTable(id, tableId) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /**
     * Uses the same Unit reduction, so callers learn only success or the failure kind, not any
     * member data the API returns.
     */
    suspend fun setTableGroupMember(groupId: String, body: SetTableGroupMemberBody): ApiResult<Unit> =
        when (val r = requestInSession { currentApi().setTableGroupMember(groupId, body) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

}
