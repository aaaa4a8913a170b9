/*
 * Exposes the merchant's group event, banquet hall and banquet zone endpoints as suspend functions
 * that return ApiResult. Each method passes a lambda calling currentApi() to requestInSession or
 * requestVoid, so the API object is fetched only when the request runs.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class MerchantRepository {
    // ===== 事件 =====
    suspend fun groupEvents(groupId: String): ApiResult<List<GroupEventDto>> =
        requestInSession { currentApi().groupEvents(groupId) }

    // ===== 宴会管理 =====
    suspend fun listBanquetHalls(): ApiResult<BanquetHallListDto> =
        requestInSession { currentApi().listBanquetHalls() }

    /**
     * Keeps the typed payload, unlike the rename, status and delete calls below, which yield
     * ApiResult<Unit>.
     */
    suspend fun createBanquetHall(body: CreateBanquetHallBody): ApiResult<BanquetHallDto> =
        requestInSession { currentApi().createBanquetHall(body) }

    /**
     * hallId and body are forwarded unchanged, and the returned zone DTO is the payload.
     */
    suspend fun addBanquetZone(hallId: String, body: AddBanquetZoneBody): ApiResult<BanquetZoneDto> =
        requestInSession { currentApi().addBanquetZone(hallId, body) }

    // Success carries no payload; failures are passed through unchanged.
    suspend fun assignBanquetTables(hallId: String, body: AssignBanquetTablesBody): ApiResult<Unit> =
        when (val result = requestInSession { currentApi().assignBanquetTables(hallId, body) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * Goes through requestVoid, which already yields ApiResult<Unit>, so the mapping that
     * assignBanquetTables does is not needed here.
     */
    suspend fun renameBanquetHall(id: String, body: BanquetNameBody): ApiResult<Unit> =
        requestVoid { currentApi().renameBanquetHall(id, body) }

    suspend fun setBanquetHallStatus(id: String, body: BanquetStatusBody): ApiResult<Unit> =
        requestVoid { currentApi().setBanquetHallStatus(id, body) }

    suspend fun deleteBanquetHall(id: String): ApiResult<Unit> =
        requestVoid { currentApi().deleteBanquetHall(id) }

    /**
     * A zone is addressed by both the hall id and the zone id.
     */
    suspend fun renameBanquetZone(id: String, zoneId: String, body: BanquetNameBody): ApiResult<Unit> =
        requestVoid { currentApi().renameBanquetZone(id, zoneId, body) }

    suspend fun setBanquetZoneStatus(id: String, zoneId: String, body: BanquetStatusBody): ApiResult<Unit> =
        requestVoid { currentApi().setBanquetZoneStatus(id, zoneId, body) }

}
