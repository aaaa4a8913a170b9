/*
 * Forwards banquet zone, table, event, billing and invoice operations to the current API, wrapping
 * each call in requestVoid or requestInSession so that every method returns an ApiResult. Calls
 * where only success matters either go through requestVoid or turn an Ok payload into Unit.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository {
    // ── 宴会·区域 / 桌位 ─────────────────────────────────

    suspend fun deleteBanquetZone(id: String, zoneId: String): ApiResult<Unit> =
        requestVoid { currentApi().deleteBanquetZone(id, zoneId) }

    suspend fun moveBanquetTable(id: String, tableId: String, body: BanquetMoveTableBody): ApiResult<Unit> =
        requestVoid { currentApi().moveBanquetTable(id, tableId, body) }

    suspend fun removeBanquetTable(id: String, tableId: String): ApiResult<Unit> =
        requestVoid { currentApi().removeBanquetTable(id, tableId) }

    // ── 宴会·宴席 / 结账 ─────────────────────────────────

    suspend fun listBanquetEvents(): ApiResult<BanquetEventListDto> =
        requestInSession { currentApi().listBanquetEvents() }

    /**
     * Unlike the zone and table calls, this one keeps the returned BanquetEventDto in the result.
     */
    suspend fun createBanquetEvent(body: CreateBanquetEventBody): ApiResult<BanquetEventDto> =
        requestInSession { currentApi().createBanquetEvent(body) }

    suspend fun getBanquetEvent(id: String): ApiResult<BanquetEventDto> =
        requestInSession { currentApi().getBanquetEvent(id) }

    /** 重试退还宴会定金；成功时只返回 Unit。 */
    suspend fun retryBanquetDepositRefund(id: String): ApiResult<Unit> =
        when (val r = requestInSession { currentApi().retryBanquetDepositRefund(id) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /** 打印宴会账单（完整或明细）；成功时只返回 Unit。 */
    suspend fun printBanquetBill(id: String, detail: Boolean = false): ApiResult<Unit> =
        when (val r = requestInSession {
            // The response payload is dropped on success, and each failure is returned as the same
            // value. The when has no else branch, so a new ApiResult variant will not compile
            // until it is mapped here.
            currentApi().printBanquetBill(id, detail)
        }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    // ── 宴会·发票 ─────────────────────────

    /** 按宴席取关联发票。 */
    suspend fun listBanquetInvoices(id: String): ApiResult<BanquetInvoiceListDto> =
        requestInSession { currentApi().listBanquetInvoices(id) }
}
