/*
 * Exposes banquet event endpoints of the merchant API as suspend calls that return ApiResult
 * values. Every method gets the API client through currentApi() inside the block it hands to
 * requestInSession, so the client is looked up only when that block runs. Checkout, add-table and
 * shared-dish calls return the typed result unchanged. Start, cancel and headcount calls keep only
 * the fact of success.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope
import cn.obnetix.merchant.core.ApiResult

// This file shows part 7 of 18 of the MerchantRepository class. This part holds the
// banquet event operations: checkout, start, table management, shared dishes, cancellation
// and table headcount updates. Each one runs its API call through the shared session helper.
//
// Members used here but declared in other parts:
//   private suspend fun <T> requestInSession(block: suspend () -> ApiEnvelope<T>): ApiResult<T>
//   fun currentApi(): MerchantApi
class MerchantRepository {

    suspend fun checkoutBanquetEvent(id: String, body: BanquetCheckoutBody): ApiResult<BanquetCheckoutResultDto> =
        requestInSession { currentApi().checkoutBanquetEvent(id, body) }

    /**
     * Scan checkout takes its own body type but yields the same result type as plain checkout, so
     * callers can treat both results alike.
     */
    suspend fun checkoutBanquetEventScan(id: String, body: BanquetScanCheckoutBody): ApiResult<BanquetCheckoutResultDto> =
        requestInSession { currentApi().checkoutBanquetEventScan(id, body) }

    /**
     * Success is turned into Ok(Unit) and the response payload is dropped, while each failure
     * variant is returned as is. The when has no else branch, so adding a new ApiResult subtype
     * will not compile until a branch is added here.
     */
    suspend fun startBanquetEvent(id: String): ApiResult<Unit> =
        when (val remote = requestInSession { currentApi().startBanquetEvent(id) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> remote
            is ApiResult.Network -> remote
            is ApiResult.Parse -> remote
        }

    suspend fun addBanquetEventTable(id: String, body: AddBanquetTableBody): ApiResult<BanquetEventTableDto> =
        requestInSession { currentApi().addBanquetEventTable(id, body) }

    suspend fun addBanquetSharedDish(id: String, body: BanquetSharedDishBody): ApiResult<BanquetSharedDishResultDto> =
        requestInSession { currentApi().addBanquetSharedDish(id, body) }

    /**
     * Maps results exactly as startBanquetEvent does.
     */
    suspend fun cancelBanquetEvent(id: String): ApiResult<Unit> =
        when (val remote = requestInSession { currentApi().cancelBanquetEvent(id) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> remote
            is ApiResult.Network -> remote
            is ApiResult.Parse -> remote
        }

    /**
     * Both the event id and the table id go into the call, and the result is reduced to Unit as in
     * startBanquetEvent.
     */
    suspend fun updateBanquetTableHeadcount(id: String, tableId: String, body: BanquetTableHeadcountBody): ApiResult<Unit> =
        when (val remote = requestInSession { currentApi().updateBanquetTableHeadcount(id, tableId, body) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> remote
            is ApiResult.Network -> remote
            is ApiResult.Parse -> remote
        }
}
