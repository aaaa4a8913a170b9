/*
 * Forwards merchant banquet requests to the API client. Each method passes requestInSession a
 * lambda that calls currentApi() and then one endpoint. Because currentApi() is called inside the
 * lambda, the client is looked up each time the block runs, not when the method is entered.
 * Methods whose payload isn't needed turn Ok into Ok(Unit) and return failures unchanged.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

// This file is one part of the MerchantRepository class. It holds the banquet
// invoice, settlement and final-member calls, each run through the shared session helper.
// Used here, declared in other parts:
//   private suspend fun <T> requestInSession(block: suspend () -> ApiEnvelope<T>): ApiResult<T>
//   fun currentApi(): MerchantApi
class MerchantRepository {
    suspend fun registerBanquetInvoice(
        id: String,
        body: BanquetInvoiceBody,
    ): ApiResult<BanquetInvoiceDto> =
        requestInSession { currentApi().registerBanquetInvoice(id, body) }

    /**
     * The when names every ApiResult case and has no else, so a new result type must be handled
     * here before this compiles.
     */
    suspend fun voidBanquetInvoice(id: String, invoiceId: String): ApiResult<Unit> =
        when (val result = requestInSession { currentApi().voidBanquetInvoice(id, invoiceId) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    suspend fun issueBanquetInvoice(
        id: String,
        invoiceId: String,
    ): ApiResult<BanquetInvoiceDto> =
        requestInSession { currentApi().issueBanquetInvoice(id, invoiceId) }

    suspend fun listBanquetHistory(): ApiResult<BanquetHistoryListDto> =
        requestInSession { currentApi().listBanquetHistory() }

    suspend fun previewBanquetSettlement(id: String): ApiResult<BanquetSettlementPreviewDto> =
        requestInSession { currentApi().previewBanquetSettlement(id) }

    /**
     * Same mapping as voidBanquetInvoice: the Ok payload is dropped, and only success or the
     * failure is kept.
     */
    suspend fun closeEmptyBanquetEvent(id: String): ApiResult<Unit> =
        when (val result = requestInSession { currentApi().closeEmptyBanquetEvent(id) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * Follows the same Unit mapping, so callers learn only whether the call succeeded.
     */
    suspend fun setBanquetFinalMember(id: String, body: BanquetFinalMemberBody): ApiResult<Unit> =
        when (val result = requestInSession { currentApi().setBanquetFinalMember(id, body) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

}
