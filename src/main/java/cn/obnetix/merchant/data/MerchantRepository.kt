/*
 * Wraps each merchant backend call in request(), which runs a lambda against currentApi() and
 * yields an ApiResult of Ok, ApiError, Network or Parse. Login stores the returned token in
 * tokenStore only on success. The account, tenant, subscription, banquet and shift reads all turn
 * an unauthorized ApiError into expiredSession(). Terminal registration and table listing pass the
 * request() result through unchanged.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiCode
import cn.obnetix.merchant.core.ApiEnvelope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.SessionEvent
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.core.isUnauthorized
import java.io.IOException
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * 网关 API 层。大部分请求经 currentApi() 发出；锁台用裸 OkHttp 直发，并带上登录 token。
 *
 * Single source for the callable API surface.
 *
 * Requests flow through [request], which converts Retrofit's throw contract into one typed
 * [ApiResult]. Outside the [credentialDomain] login calls a 401 is an expired session; inside
 * them a 401 means *wrong credentials*.
 */
class MerchantRepository(
    private val tokenStore: TokenStore,
    private val serverConfig: ServerConfigStore,
) {
    private companion object {
        @Deprecated("Deprecated")
        const val UNKNOWN_EXPIRY = 0L

        /**
         * Puts the status code into a fixed message, so 502 gives "请求失败（HTTP 502）".
         */
        fun fallbackMessage(http: Int): String = "请求失败（HTTP $http）"
    }

    /** 会话事件回调。 */
    fun setOnSessionEvent(callback: (SessionEvent) -> Unit) { onSessionEvent = callback }

    /** 网络事件回调。 */
    fun setOnNetworkEvent(callback: (ApiResult<*>) -> Unit) { onNetworkEvent = callback }

    // ---- 登录 ----

    suspend fun login(
        username: String,
        password: String,
        deviceId: String,
    ): ApiResult<Session> {
        // Only login passes credentialDomain = true; every other call uses request()'s default.
        val result = request(credentialDomain = true) {
            currentApi().login(LoginBody(username, password, deviceId))
        }
        return when (result) {
            is ApiResult.Ok -> {
                // The Session is built first, because the token and its expiry are both read from
                // it.
                val s = Session.from(result.value)
                // The token is stored before the Session is returned, so callers that get Ok can
                // count on tokenStore already holding it.
                tokenStore.write(s.token, expiresAtEpochSec(s.token))
                ApiResult.Ok(s)
            }
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    // ---- 商家侧 ----

    suspend fun me(): ApiResult<UserDto> {
        // Only Ok is mapped, via toUser(); the other cases keep their own payloads, so no
        // conversion is needed.
        val result = request { currentApi().me() }
        return when (result) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.toUser())
            // 未授权视为会话过期
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession() else result
            is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    /**
     * Ok is returned as is; this same when shape is repeated in the four reads that follow.
     */
    suspend fun tenantInfo(): ApiResult<TenantInfoDto> {
        val result = request { currentApi().tenantInfo() }
        return when (result) {
            is ApiResult.Ok -> result
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession() else result
            is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    suspend fun subscriptionStatus(): ApiResult<SubscriptionStatusDto> {
        val result = request { currentApi().subscriptionStatus() }
        return when (result) {
            is ApiResult.Ok -> result
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession() else result
            is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    suspend fun banquetStatus(): ApiResult<BanquetStatusDto> {
        val result = request { currentApi().banquetStatus() }
        return when (result) {
            is ApiResult.Ok -> result
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession() else result
            is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    suspend fun shiftCurrent(): ApiResult<ShiftCurrentDto> {
        val result = request { currentApi().shiftCurrent() }
        return when (result) {
            is ApiResult.Ok -> result
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession() else result
            is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    suspend fun shiftHandover(): ApiResult<ShiftCurrentDto> {
        val result = request { currentApi().shiftHandover() }
        return when (result) {
            is ApiResult.Ok -> result
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession() else result
            is ApiResult.Network, is ApiResult.Parse -> result
        }
    }

    /**
     * Has no unauthorized check, so a rejected token comes back to the caller as a plain ApiError
     * rather than through expiredSession().
     */
    suspend fun registerTerminal(
        deviceKey: String,
        model: String,
        appVersion: String,
    ): ApiResult<TerminalDto> = request {
        currentApi().registerTerminal(RegisterTerminalBody(deviceKey, model, appVersion))
    }

    /**
     * Like registerTerminal, any failure, including unauthorized, is returned exactly as request()
     * produced it.
     */
    suspend fun listTables(): ApiResult<List<TableDto>> = request {
        currentApi().listTables()
    }

    /*
     * Wraps the gateway calls for table and order operations, each returning an ApiResult. Most
     * methods pass a currentApi() call to request or requestLenient. tableDishes also turns a null
     * payload into an empty list and passes every error variant through unchanged. lockTable builds
     * its own OkHttp PUT on the IO dispatcher instead. It reads the base URL and token fresh on every
     * call and maps responses and exceptions into ApiResult itself.
     */
    /** 创建临时台。 */
    suspend fun createTempTable(parentId: String): ApiResult<TableDto> = request { currentApi().createTempTable(parentId) }
    /**
     * 开关台锁：PUT `/table/{id}/lock`，body `{"locked":b}`，有登录 token 时带 Bearer 头。
     * 401 视为会话过期；其它非 2xx 取响应体文本作错误信息，为空时用默认文案。
     */
    suspend fun lockTable(id: String, locked: Boolean): ApiResult<Unit> = withContext(Dispatchers.IO) {
        // Catch order matters: IOException becomes Network, and CancellationException is rethrown
        // so coroutine cancellation propagates rather than being turned into an ApiError by the
        // final catch-all.
        try {
            val base = serverConfig.baseUrl.value.trimEnd('/')
            val token = tokenStore.readToken()
            // The boolean is interpolated directly, giving {"locked":true} or {"locked":false}.
            val body = """{"locked":$locked}""".toRequestBody("application/json".toMediaType())
            // The Authorization header is added only when the token is neither null nor blank, so
            // calls without a token go out unauthenticated.
            val req = Request.Builder().url("$base/table/$id/lock").put(body)
                .apply { if (!token.isNullOrBlank()) header("Authorization", "Bearer $token") }.build()
            // use closes the response on every branch. The error's second field is the HTTP code
            // times 100, e.g. 404 gives 40400, and a blank body falls back to the fixed failure
            // text.
            OkHttpClient().newCall(req).execute().use { r ->
                if (r.isSuccessful) ApiResult.Ok(Unit)
                else if (r.code == 401) publish(expiredSession())
                else ApiResult.ApiError(r.code, r.code * 100, r.body?.string()?.takeIf { it.isNotBlank() } ?: "锁台失败")
            }
        } catch (e: IOException) { ApiResult.Network(e.message ?: "lock") }
        catch (e: CancellationException) { throw e }
        catch (e: Exception) { ApiResult.ApiError(0, 0, "锁台失败：${e.message ?: e.javaClass.simpleName}") }
    }
    /** 修改订单就餐人数。 */
    suspend fun updateOrderGuestCount(orderId: String, guestCount: Int): ApiResult<OrderDto> = request { currentApi().updateOrderGuestCount(orderId, GuestCountBody(guestCount)) }
    /** 拉取台上已点菜品（宽容请求，data 为 null 时视为空列表）。 */
    suspend fun tableDishes(tableId: String): ApiResult<List<TableDishDto>> = requestLenient { currentApi().tableDishes(tableId) }.let { r ->
        when (r) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }
    /** 转台：把源台菜品移到目标台。 */
    suspend fun moveTableDishes(tableId: String, targetTableId: String, items: List<MoveDishItemBody>): ApiResult<TransferResultDto> = request { currentApi().moveTableDishes(tableId, MoveDishesBody(targetTableId, items)) }
    /** 并台：把源台并入目标台。 */
    suspend fun mergeTable(tableId: String, targetTableId: String): ApiResult<TransferResultDto> = request { currentApi().mergeTable(tableId, MergeTableBody(targetTableId)) }
    /** 退台。 */
    suspend fun cancelTable(tableId: String): ApiResult<CancelTableResultDto> = request { currentApi().cancelTable(tableId) }

    /*
     * Wraps the table-group endpoints of the merchant API as suspend functions, each running one
     * `currentApi()` call inside `requestInSession`. The two list methods unwrap the response's
     * `groups` list on success and pass the other `ApiResult` cases through unchanged. The remaining
     * methods return `requestInSession`'s result as is.
     */
    // ---- 餐台 ----
    suspend fun listTableGroups(): ApiResult<List<TableGroupDto>> =
        when (val result = requestInSession { currentApi().listTableGroups() }) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.groups)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * `date` is forwarded to the API exactly as given, with no parsing or formatting here.
     */
    suspend fun listTableGroupHistory(date: String?): ApiResult<List<GroupHistoryDto>> =
        when (val result = requestInSession { currentApi().listTableGroupHistory(date) }) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.groups)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * `name` defaults to an empty string, which is sent in the body like any other value.
     */
    suspend fun createTableGroup(tableIds: List<String>, name: String = "") = requestInSession {
        currentApi().createTableGroup(CreateTableGroupBody(tableIds = tableIds, name = name))
    }

    suspend fun getTableGroup(id: String) = requestInSession {
        currentApi().getTableGroup(id)
    }

    /**
     * `headcount` goes into the body's `headcount` field and is 0 when omitted.
     */
    suspend fun addTableToGroup(groupId: String, tableId: String, headcount: Int = 0) = requestInSession {
        currentApi().addTableToGroup(groupId, AddTableToGroupBody(tableId = tableId, headcount = headcount))
    }

    suspend fun removeTableFromGroup(groupId: String, tableId: String) = requestInSession {
        currentApi().removeTableFromGroup(groupId, tableId)
    }

    suspend fun splitTableGroup(groupId: String, body: SplitTableBody) = requestInSession {
        currentApi().splitTableGroup(groupId, body)
    }

    suspend fun changePrimaryTable(groupId: String, body: ChangePrimaryBody) = requestInSession {
        currentApi().changePrimaryTable(groupId, body)
    }

    /*
     * Exposes the merchant's group event, banquet hall and banquet zone endpoints as suspend functions
     * that return ApiResult. Each method passes a lambda calling currentApi() to requestInSession or
     * requestVoid, so the API object is fetched only when the request runs.
     */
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

    /*
     * Forwards banquet zone, table, event, billing and invoice operations to the current API, wrapping
     * each call in requestVoid or requestInSession so that every method returns an ApiResult. Calls
     * where only success matters either go through requestVoid or turn an Ok payload into Unit.
     */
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

    /*
     * Forwards merchant banquet requests to the API client. Each method passes requestInSession a
     * lambda that calls currentApi() and then one endpoint. Because currentApi() is called inside the
     * lambda, the client is looked up each time the block runs, not when the method is entered.
     * Methods whose payload isn't needed turn Ok into Ok(Unit) and return failures unchanged.
     */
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

    /*
     * Exposes banquet event endpoints of the merchant API as suspend calls that return ApiResult
     * values. Every method gets the API client through currentApi() inside the block it hands to
     * requestInSession, so the client is looked up only when that block runs. Checkout, add-table and
     * shared-dish calls return the typed result unchanged. Start, cancel and headcount calls keep only
     * the fact of success.
     */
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

    /*
     * Runs the merchant API's table-group and banquet-table calls through requestInSession, which
     * turns each call's ApiEnvelope into an ApiResult. The checkout and refund methods hand back the
     * typed payload, while the dissolve, cancel and membership methods keep only whether the call
     * succeeded.
     */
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

    // Reservation and table-group calls, each of which runs through the shared session request helper
    // (requestInSession) against the API returned by currentApi().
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

    suspend fun reservationAvailability(date: String, session: String?): ApiResult<AvailabilityDto> =
        requestInSession { currentApi().reservationAvailability(date, session) }

    /**
     * Null page or pageSize is forwarded as is; no default paging is chosen here.
     */
    suspend fun listReservations(date: String?, session: String?, status: String?, page: Int?, pageSize: Int?): ApiResult<ReservationListDto> =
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

    /*
     * Exposes the merchant's reservation actions as suspend functions: completing, marking no-show,
     * confirming dishes, creating, listing and refunding deposits, and listing and creating invites.
     * Each method obtains the client through currentApi() inside the block given to requestInSession
     * and returns that call's ApiResult to the caller.
     */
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
        // A native deposit sends only the channel "native", with no amount or note, unlike the
        // offline variant.
        currentApi().createNativeReservationDeposit(id, CreateDepositRequest(channel = "native"))
    }

    suspend fun createOfflineReservationDeposit(
        id: String,
        amountCents: Long,
        note: String,
    ): ApiResult<ReservationDepositDto> = requestInSession {
        // The offline request carries the caller's amount in cents and note together with the
        // channel "offline".
        currentApi().createOfflineReservationDeposit(
            id,
            CreateDepositRequest(channel = "offline", note = note, amountCents = amountCents),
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

    /*
     * Exposes merchant backend calls for reservation invites, reservation guests and invoices as
     * suspend functions returning ApiResult. Each method wraps its call in requestInSession and
     * resolves currentApi() inside that block, so the API instance is chosen when the request runs.
     * All results pass straight through except in listInvoices, which reshapes its paged success.
     */
    suspend fun revokeReservationInvite(id: String): ApiResult<OkDto> =
        requestInSession { currentApi().revokeReservationInvite(id) }

    suspend fun listReservationGuests(id: String): ApiResult<ReservationGuestListDto> =
        requestInSession { currentApi().listReservationGuests(id) }

    /**
     * Takes the same id parameter as listReservationGuests, whereas updateReservationGuest below
     * is addressed by guestId.
     */
    suspend fun createReservationGuest(
        id: String,
        body: CreateReservationGuestRequest,
    ): ApiResult<ReservationGuestViewDto> =
        requestInSession { currentApi().createReservationGuest(id, body) }

    suspend fun updateReservationGuest(
        guestId: String,
        body: UpdateReservationGuestRequest,
    ): ApiResult<ReservationGuestViewDto> =
        requestInSession { currentApi().updateReservationGuest(guestId, body) }

    suspend fun deleteReservationGuest(id: String): ApiResult<OkDto> =
        requestInSession { currentApi().deleteReservationGuest(id) }

    suspend fun guestReservationInvite(id: String): ApiResult<ReservationGuestLinkDto> =
        requestInSession { currentApi().guestReservationInvite(id) }

    // ── 发票 ──

    suspend fun createInvoice(request: CreateInvoiceRequest): ApiResult<InvoiceDto> =
        requestInSession { currentApi().createInvoice(request) }

    /** 列出发票（分页响应 → 只取 list）；groupId、status、page、pageSize 原样传给接口。 */
    suspend fun listInvoices(
        orderId: String?,
        groupId: String? = null,
        status: String? = null,
        page: Int? = null,
        pageSize: Int? = null,
    ): ApiResult<List<InvoiceDto>> {
        val result = requestInSession {
            currentApi().listInvoices(orderId, groupId, status, page, pageSize)
        }
        // Only Ok is rebuilt, keeping just the list and dropping any paging fields. Error variants
        // return unchanged, since they carry no paged value. This when has no else branch, so
        // every new ApiResult variant needs a branch here.
        return when (result) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.list)
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }
    }

    suspend fun getInvoice(invoiceId: String): ApiResult<InvoiceDto> =
        requestInSession { currentApi().getInvoice(invoiceId) }

    suspend fun issueInvoice(invoiceId: String): ApiResult<InvoiceDto> =
        requestInSession { currentApi().issueInvoice(invoiceId) }

    /*
     * Wraps invoice and menu API calls in ApiResult for the merchant app. Invoice calls go through
     * requestInSession, the menu category and item lists through request, and meal deal lists through
     * requestLenient. Results are mostly passed on as they come. voidInvoice turns any Ok payload into
     * Unit, and both meal deal lists turn a null payload into an empty list. ApiError, Network and
     * Parse results are returned unchanged, so callers handle one set of cases.
     *
     * Each method calls currentApi() inside its request lambda, so the API is looked up when the
     * request runs rather than once for the whole repository.
     */
    // ── Invoices ─────────────────────────────────────────────────────────────

    suspend fun voidInvoice(invoiceId: String): ApiResult<Unit> =
        when (val r = requestInSession { currentApi().voidInvoice(invoiceId) }) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /** 开票打印带 terminal_id；未知则传空串。 */
    suspend fun printInvoice(
        invoiceId: String,
        terminalId: String?,
    ): ApiResult<PrintResultDto> =
        requestInSession {
            // A null terminalId is sent as an empty string, so the request always carries a
            // terminalId value; for example, printInvoice("A1", null) sends terminalId = "".
            currentApi().printInvoice(
                invoiceId,
                PrintInvoiceRequest(terminalId = terminalId ?: ""),
            )
        }

    /** 会员的开票资料列表。 */
    suspend fun listMemberInvoiceProfiles(
        memberId: String,
    ): ApiResult<List<InvoiceProfileDto>> =
        requestInSession { currentApi().listMemberInvoiceProfiles(memberId) }

    /** 团队结账开票上下文。 */
    suspend fun groupInvoiceContext(
        groupId: String,
    ): ApiResult<GroupInvoiceContextDto> =
        requestInSession { currentApi().groupInvoiceContext(groupId) }

    // ── 菜单 ──────────────────────────────────────────────────────────────────
    suspend fun listMenuCategories(): ApiResult<List<MenuCategoryDto>> =
        request { currentApi().listMenuCategories() }

    /** 菜品列表，可按 categoryId 过滤。 */
    suspend fun listMenuItems(categoryId: String? = null): ApiResult<List<MenuItemDto>> =
        request { currentApi().listMenuItems(categoryId) }

    /** 商家套餐列表；无数据时返回空列表。 */
    suspend fun listMealDeals(): ApiResult<List<MealDealDto>> =
        when (val r = requestLenient { currentApi().listMealDeals() }) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /** 自定义套餐列表；无数据时返回空列表。 */
    suspend fun listCustomMealDeals(): ApiResult<List<CustomMealDealDto>> =
        when (val r = requestLenient { currentApi().listCustomMealDeals() }) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /*
     * Sends menu and meal-deal calls through currentApi(), wrapped in request or requestLenient, and
     * reduces each successful payload to what the caller needs. Every failure variant of ApiResult
     * comes back unchanged, so only the Ok value is reshaped.
     */
    /**
     * If the group list in an Ok result is null, it becomes an empty list, so callers never
     * receive null on success.
     */
    suspend fun listCustomMealDealGroups(dealId: String): ApiResult<List<CustomMealDealGroupDto>> =
        requestLenient { currentApi().listCustomMealDealGroups(dealId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.orEmpty())
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /**
     * Items get the same null-to-empty mapping, looked up by groupId.
     */
    suspend fun listCustomMealDealGroupItems(groupId: String): ApiResult<List<CustomMealDealGroupItemDto>> =
        requestLenient { currentApi().listCustomMealDealGroupItems(groupId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.orEmpty())
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /**
     * Fetches the whole menu item detail and keeps only its name. itemFlavors makes its own detail
     * request, so needing both costs two calls.
     */
    suspend fun itemName(menuItemId: String): ApiResult<String> =
        request { currentApi().menuItemDetail(menuItemId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.name)
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    suspend fun itemFlavors(menuItemId: String): ApiResult<List<FlavorGroupDto>> =
        request { currentApi().menuItemDetail(menuItemId) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(it.value.flavors.orEmpty())
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /**
     * The response body is dropped, and success is reported as Ok(Unit).
     */
    suspend fun setMenuItemSoldOut(itemId: String, soldOut: Boolean): ApiResult<Unit> =
        requestLenient { currentApi().setMenuItemSoldOut(itemId, UpdateMenuItemSoldOutBody(soldOut)) }.let {
            when (it) {
                is ApiResult.Ok -> ApiResult.Ok(Unit)
                is ApiResult.ApiError -> it
                is ApiResult.Network -> it
                is ApiResult.Parse -> it
            }
        }

    /*
     * Exposes the merchant order, stats, queue and printing calls as suspend functions that each
     * return an ApiResult. Every method calls currentApi() again when it runs, so it never keeps an
     * API instance of its own. Each call goes through request, requestVoid, or requestLenient (used by
     * listOrders only).
     */
    // ---- Order ----
    suspend fun placeOrder(body: PlaceOrderBody): ApiResult<OrderDto> =
        request { currentApi().placeOrder(body) }
    /**
     * Returns the same OrderDto type as placeOrder.
     */
    suspend fun createQueueOrder(body: QueueOrderBody): ApiResult<OrderDto> =
        request { currentApi().createQueueOrder(body) }
    suspend fun statsOverview(): ApiResult<StatsOverviewDto> =
        request { currentApi().statsOverview() }
    suspend fun orderDetail(orderId: String): ApiResult<OrderDto> =
        request { currentApi().orderDetail(orderId) }

    /**
     * 订单列表。data 可能是 null，这里用 [requestLenient] 请求，
     * 成功时 null 折叠成 emptyList。
     */
    suspend fun listOrders(status: String?): ApiResult<List<OrderListItemDto>> {
        // Only the success branch changes: Ok(null) becomes Ok(emptyList()). The three failure
        // branches are returned as they are. The when has no else branch, so it compiles only
        // while these four cover every ApiResult case.
        return when (val r = requestLenient { currentApi().listOrders(status) }) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }

    // ---- Queue ----
    suspend fun queueBoard(): ApiResult<QueueBoardDto> =
        request { currentApi().queueBoard() }
    /**
     * The progress string is wrapped in a QueueProgressBody, and success carries only Unit.
     */
    suspend fun updateQueueProgress(orderId: String, progress: String): ApiResult<Unit> =
        requestVoid { currentApi().updateQueueProgress(orderId, QueueProgressBody(progress)) }
    suspend fun orderQueryDetail(orderId: String): ApiResult<OrderDetailDto> =
        request { currentApi().orderQueryDetail(orderId) }
    /**
     * Unlike printReceipt, this call returns no print result to the caller.
     */
    suspend fun reprintKitchenTicket(orderId: String): ApiResult<Unit> =
        requestVoid { currentApi().reprintKitchenTicket(orderId) }

    /**
     * 手动重打一份小票。terminalId 为 null 时按空串发送。
     */
    suspend fun printReceipt(orderId: String, terminalId: String?): ApiResult<PrintResultDto> =
        request { currentApi().printReceipt(orderId, TerminalBody(terminalId.orEmpty())) }

    /*
     * Wraps merchant order actions (ticket and receipt printing, dish returns, scan payment, checkout,
     * discount schemes and member lookup) as suspend calls. Each call gets the API client from
     * currentApi() inside the lambda it hands to request, and the outcome comes back as an ApiResult.
     * The class holds no state, so the caller decides the order of calls.
     */
    // Merchant API calls, each run through the shared request helper.
    /**
     * A null terminalId is sent as an empty string inside TerminalBody, so the body is always
     * built.
     */
    suspend fun printQueueTicket(orderId: String, terminalId: String?): ApiResult<PrintResultDto> =
        request { currentApi().printQueueTicket(orderId, TerminalBody(terminalId ?: "")) }

    suspend fun printReturnSlip(orderId: String, returnNo: String): ApiResult<PrintResultDto> =
        request { currentApi().printReturnSlip(orderId, returnNo) }

    /**
     * The items and reason are wrapped in ReturnDishesBody, and a null reason is sent as an empty
     * string.
     */
    suspend fun returnDishes(
        orderId: String,
        items: List<ReturnItemBody>,
        reason: String?,
    ): ApiResult<ReturnDishesResultDto> =
        request { currentApi().returnDishes(orderId, ReturnDishesBody(items = items, reason = reason.orEmpty())) }

    suspend fun scanPay(orderId: String, body: ScanPayBody): ApiResult<ScanPayResultDto> =
        request { currentApi().scanPay(orderId, body) }

    suspend fun listDiscountSchemes(): ApiResult<List<DiscountSchemeDto>> =
        request { currentApi().listDiscountSchemes() }

    suspend fun checkout(orderId: String, body: CheckoutBody): ApiResult<CheckoutResultDto> =
        request { currentApi().checkout(orderId, body) }

    /**
     * This lookup takes no order id, so linking a member to an order is done only through
     * attachOrderMember.
     */
    suspend fun lookupOrderMember(phoneSuffix: String): ApiResult<MemberLookupResultDto> =
        request { currentApi().lookupOrderMember(phoneSuffix) }

    suspend fun attachOrderMember(orderId: String, memberId: String): ApiResult<AttachMemberResultDto> =
        request { currentApi().attachOrderMember(orderId, AttachMemberBody(memberId)) }

    /**
     * Like printQueueTicket, a null terminalId is sent as an empty string.
     */
    suspend fun customerReceiptOptions(orderId: String, terminalId: String?): ApiResult<CustomerReceiptOptionsDto> =
        request { currentApi().customerReceiptOptions(orderId, terminalId.orEmpty()) }

    suspend fun printCustomerReceipt(orderId: String, body: PrintCustomerReceiptRequest): ApiResult<CustomerReceiptResultDto> =
        request { currentApi().printCustomerReceipt(orderId, body) }

    /*
     * Wraps the merchant API's order, refund and terminal calls, fetching the API through currentApi()
     * at call time and routing each call through request, requestLenient or requestVoid to get an
     * ApiResult. Most methods pass that result straight through. A few reshape it: detaching a member
     * drops the payload, and listing terminals turns a null list into an empty one. Refund checks the
     * amount locally before any call is made.
     */
    // --- Orders ---

    /** 解除本单会员绑定．按 UI 契约返回 Ok(Unit)．*/
    suspend fun detachOrderMember(orderId: String): ApiResult<Unit> {
        // Only the success case is rebuilt, so callers always get Ok(Unit) whatever data the
        // envelope carried.
        val r = request { currentApi().detachOrderMember(orderId) }
        // Error results are returned as they are, keeping their codes and messages.
        return when (r) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)        // code=0 即成功，无需再判 data
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }
    /** 订单会员账户信息．*/
    suspend fun orderMemberAccount(orderId: String): ApiResult<MemberAccountDto> =
        request { currentApi().orderMemberAccount(orderId) }

    /** 应用优惠方案；返回最新订单．*/
    suspend fun applyOrderDiscount(orderId: String, schemeId: String): ApiResult<OrderDto> =
        request { currentApi().applyOrderDiscount(orderId, ApplyDiscountBody(schemeId)) }

    /** 移除本单优惠；返回最新订单．*/
    suspend fun removeOrderDiscount(orderId: String): ApiResult<OrderDto> =
        request { currentApi().removeOrderDiscount(orderId) }

    /** 关闭订单：纯 Ok(Unit)（走 requestVoid）．*/
    suspend fun closeOrder(orderId: String): ApiResult<Unit> =
        requestVoid { currentApi().closeOrder(orderId) }

    // --- Refund ---

    /** 退款：amountCents>0 校验，转元后发起退款．*/
    suspend fun refundOrder(orderId: String, amountCents: Long, reason: String): ApiResult<RefundDto> {
        // Zero and negative amounts are rejected here and never reach the network. Because the
        // rejection is an ApiError, callers handle it the same way as a server refusal.
        if (amountCents <= 0L) {
            return ApiResult.ApiError(400, ApiCode.BAD_REQUEST, "退款金额必须大于 0")
        }
        return request {
            // The amount stays in integer cents until this point and is converted only for the
            // request body.
            currentApi().refund(orderId, RefundBody(Money.toYuan(amountCents), reason))
        }
    }

    suspend fun refundDetail(refundId: String): ApiResult<RefundDto> =
        request { currentApi().refundDetail(refundId) }

    // --- Terminals ---

    suspend fun listTerminals(): ApiResult<List<TerminalDto>> {
        // requestLenient can give Ok with a null value. For example, a response with no data
        // becomes Ok(emptyList()) rather than a null list.
        val r = requestLenient { currentApi().listTerminals() }
        return when (r) {
            is ApiResult.Ok -> ApiResult.Ok(r.value ?: emptyList<TerminalDto>())
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }
    }

    /**
     * Both fields default to null, so a caller can change only the name or only the printer.
     */
    suspend fun updateTerminal(
        terminalId: String,
        name: String? = null,
        receiptPrinterId: String? = null
    ): ApiResult<TerminalDto> =
        request {
            currentApi().updateTerminal(
                terminalId, UpdateTerminalBody(name, receiptPrinterId)
            )
        }

    /*
     * Gives the app its merchant API calls, each returning one typed ApiResult instead of throwing.
     * Every call gets the Retrofit API through currentApi, which caches one instance per configured
     * base URL. Calls then pass through request, which unwraps the response envelope, turns HTTP,
     * decode and I/O exceptions into result variants and publishes the outcome. Session calls also map
     * a 401 business error to expiredSession.
     */
    /** The memoised API handle, qualified by the configured server. */
    private class ApiHandle(val baseUrl: String, val api: MerchantApi)

    /**
     * Volatile lets the lock-free read in currentApi see a handle stored by another thread.
     * Holding the URL and the API in one object means they are always read as a matching pair.
     */
    @Volatile
    private var handle: ApiHandle? = null

    /** Deletes a terminal. */
    suspend fun deleteTerminal(terminalId: String): ApiResult<Unit> =
        requestVoid { currentApi().deleteTerminal(terminalId) }

    /** Lists the printers; a missing list is read as empty. */
    suspend fun listPrinters(): ApiResult<List<PrinterDto>> {
        // Only the Ok branch is rebuilt, turning a null list into an empty one; every failure
        // variant passes through unchanged.
        return when (val result = requestLenient { currentApi().listPrinters() }) {
            is ApiResult.Ok -> ApiResult.Ok(result.value.orEmpty())
            is ApiResult.ApiError -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }
    }

    /** Sends a test print to the given printer. */
    suspend fun testPrint(printerId: String): ApiResult<TestPrintResultDto> =
        request { currentApi().testPrint(TestPrintBody(printerId)) }

    /**
     * Loads the merchant's own profile. A 401 here is an expired session; a malformed envelope or
     * body surfaces as a parse error.
     */
    suspend fun userProfile(): ApiResult<UserProfileDto> = requestInSession { currentApi().userProfile() }

    /** Updates the merchant's profile. A 401 here is an expired session. */
    suspend fun updateProfile(body: UpdateProfileBody): ApiResult<UpdatedProfileDto> =
        requestInSession { currentApi().updateProfile(body) }

    /** The logged-in password change. A 401 here is an expired session. */
    suspend fun changePassword(newPassword: String): ApiResult<Unit> =
        when (val result = requestVoid { currentApi().changePassword(ChangePasswordBody(newPassword)) }) {
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession()
            else result
            is ApiResult.Ok -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /**
     * Business calls that run inside the merchant's session: a 401 here is an expired session,
     * not a login failure, so it surfaces [expiredSession].
     */
    private suspend fun <T> requestInSession(block: suspend () -> ApiEnvelope<T>): ApiResult<T> =
        when (val result = request(credentialDomain = false, block = block)) {
            is ApiResult.ApiError -> if (result.isUnauthorized()) expiredSession()
            else result
            is ApiResult.Ok -> result
            is ApiResult.Network -> result
            is ApiResult.Parse -> result
        }

    /** Memoised [MerchantApi], rebuilt when the configured base URL changes. */
    internal fun currentApi(): MerchantApi {
        // The URL is read once, so the comparison and any rebuild use the same value even if the
        // configuration changes meanwhile.
        val baseUrl = serverConfig.baseUrl.value
        val existing = handle
        // The lock is skipped when the cached handle already matches the URL.
        if (existing != null && existing.baseUrl == baseUrl) return existing.api
        return synchronized(this) {
            val again = handle
            // This is checked again under the lock because another thread may have built the
            // handle for this URL while this one waited.
            if (again != null && again.baseUrl == baseUrl) return again.api
            ApiHandle(baseUrl, MerchantApiFactory.create(baseUrl, tokenStore)).also { handle = it }.api
        }
    }

    /**
     * Runs [block] and maps its outcome, including thrown HTTP, decode and I/O failures, to one
     * [ApiResult], which is then published.
     */
    private suspend fun <T> request(
        credentialDomain: Boolean = false,
        block: suspend () -> ApiEnvelope<T>,
    ): ApiResult<T> {
        val result: ApiResult<T> = try {
            unwrap(block())
        } catch (e: HttpException) {
            // A 401 becomes expiredSession only outside the credential domain. With
            // credentialDomain true it goes to httpError, so a rejected login surfaces as an
            // ApiError.
            if (!credentialDomain && e.code() == 401) expiredSession() else httpError(e)
        } catch (_: SerializationException) {
            // A body that cannot be decoded surfaces as Parse with code 0.
            ApiResult.Parse("<malformed body>", 0)
        } catch (e: IOException) {
            // A null exception message falls back to the class name, so a SocketTimeoutException
            // without a message reports "SocketTimeoutException".
            ApiResult.Network(e.message ?: e.javaClass.simpleName)
        }
        // Every outcome, failures included, is published before it is returned.
        return publish(result, credentialDomain)
    }

    /*
     * Turns calls that return an ApiEnvelope into ApiResult values without throwing, then reports each
     * result to optional listeners. requestLenient runs the call and sorts the outcome into success,
     * business error, HTTP failure, transport failure or parse failure. HTTP failures go to httpError,
     * which uses errorEnvelope to read the error body; a 401 instead goes to expiredSession. Every
     * result from requestLenient then passes through publish, which may raise a SessionEvent. The
     * TokenStore is the shared state, and it is cleared both on a 401 and on an Unauthorized event.
     */
    /**
     * Receives every published result, Ok included. When it is null, publish skips it.
     */
    private var onNetworkEvent: ((ApiResult<*>) -> Unit)? = null

    /**
     * Receives session events that are derived from business errors.
     */
    private var onSessionEvent: ((SessionEvent) -> Unit)? = null

    /**
     * Performs a call and folds every failure into an [ApiResult]; it never throws for HTTP,
     * transport or parse failures.
     *
     * Success = `code==0`; a non-zero code on an HTTP 200 envelope is still a business [ApiError].
     * An HTTP 401 is normalised to 40100 (+ token clear) regardless of `code`. Transport failures
     * and parse failures are reported distinctly. The result is passed through [publish].
     */
    private suspend fun <T> requestLenient(block: suspend () -> ApiEnvelope<T>): ApiResult<T?> {
        // The try is an expression, so every branch, including each catch, yields an ApiResult,
        // and publish always runs once.
        val immediate: ApiResult<T?> = try {
            val env = block()
            // Example: an envelope with code 1001 and a blank message becomes ApiError(200, 1001,
            // fallbackMessage(200)).
            if (env.code == 0) {
                ApiResult.Ok(env.data)
            } else {
                ApiResult.ApiError(
                    http = 200,
                    code = env.code,
                    message = env.message?.takeIf { it.isNotBlank() } ?: fallbackMessage(200),
                )
            }
        } catch (e: HttpException) {
            // A 401 skips error-body parsing, so its code is always 40100 whatever the body says.
            if (e.code() == 401) expiredSession() else httpError(e)
        } catch (e: SerializationException) {
            // A response body that is not a valid envelope.
            ApiResult.Parse("<malformed body>", 0)
        } catch (e: IOException) {
            // Covers UnknownHostException / connect / read timeouts.
            ApiResult.Network(cause = e.message ?: e.javaClass.simpleName)
        }
        return publish(immediate)
    }

    /**
     * Reports [result] to the listeners. A business error that maps to a [SessionEvent] is sent to
     * the session listener (clearing the token on [SessionEvent.Unauthorized]) unless
     * [credentialDomain] is set; every result goes to the network listener.
     */
    private fun <T> publish(result: ApiResult<T>, credentialDomain: Boolean = false): ApiResult<T> {
        if (result is ApiResult.ApiError) {
            val event = SessionEvent.from(result)
            if (event != null && !credentialDomain) {
                // The token is cleared before the listener is invoked, so the listener already
                // sees an empty store.
                if (event is SessionEvent.Unauthorized) {
                    tokenStore.clear()
                }
                onSessionEvent?.invoke(event)
            }
        }
        // Runs after any session handling and regardless of credentialDomain.
        onNetworkEvent?.invoke(result)
        return result
    }

    /** Convenience: [requestLenient] with `code == 0` contracted onto [Unit]. */
    private suspend fun requestVoid(block: suspend () -> ApiEnvelope<Unit>): ApiResult<Unit> =
        when (val r = requestLenient(block)) {
            is ApiResult.Ok -> ApiResult.Ok(Unit)
            is ApiResult.ApiError -> r
            is ApiResult.Network -> r
            is ApiResult.Parse -> r
        }

    /**
     * Non-throwing envelope→result: `code==0` with data → [ApiResult.Ok], `code==0` without data →
     * [ApiResult.Parse], anything else → [ApiResult.ApiError].
     */
    private fun <T> unwrap(env: ApiEnvelope<T>): ApiResult<T> =
        if (env.code == 0) {
            val data = env.data
            // A successful code with null data becomes Parse, so Ok from unwrap never holds null.
            if (data != null) ApiResult.Ok(data) else ApiResult.Parse("<data=null>", 0)
        } else {
            ApiResult.ApiError(
                http = 200,
                code = env.code,
                message = env.message?.takeIf { it.isNotBlank() } ?: fallbackMessage(200),
            )
        }

    /**
     * Reads the envelope from a non-2xx [HttpException] error body and surfaces its `code` +
     * `message` verbatim. When the body is not a standard envelope it degrades cleanly: a 5xx →
     * [ApiResult.ApiError] with a generic fallback message by status; any other unparseable or
     * non-envelope error body → [ApiResult.Parse].
     */
    private fun httpError(e: HttpException): ApiResult<Nothing> {
        val status = e.code()
        // runCatching turns a failure while reading the body into null, which errorEnvelope treats
        // as no body.
        val env = errorEnvelope(status, e.response()?.errorBody()?.runCatching { string() }?.getOrNull())
        return when {
            env != null -> ApiResult.ApiError(http = status, code = env.first, message = env.second)
            // Example: a 503 whose body is not an envelope yields code 50300 and the fallback
            // message for 503. A 404 with such a body yields Parse instead.
            status >= 500 -> ApiResult.ApiError(
                http = status,
                code = status * 100,
                message = fallbackMessage(status),
            )
            else -> ApiResult.Parse("<unparseable error body>", 0)
        }
    }

    /**
     * Parses a standard envelope `{code,message}` out of a (possibly null/empty) non-2xx [errorBody].
     * Returns `(code, message)` when the body is an object with an integer `code`, else `null` (the caller
     * then degrades: 5xx → [ApiResult.ApiError] fallback message, otherwise [ApiResult.Parse]).
     * A missing or blank `message` is replaced by the fallback message for [httpStatus].
     */
    private fun errorEnvelope(httpStatus: Int, errorBody: String?): Pair<Int, String>? {
        if (errorBody.isNullOrBlank()) return null
        // A body that does not parse, or that parses to an array or primitive, yields null.
        val obj = runCatching { MerchantApiFactory.json.parseToJsonElement(errorBody) as? JsonObject }
            .getOrNull() ?: return null
        // Without an integer code the body is not treated as an envelope, even if it has a
        // message.
        val code = (obj["code"] as? JsonPrimitive)?.intOrNull ?: return null
        val message = (obj["message"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: fallbackMessage(httpStatus)
        return code to message
    }

    /**
     * 40100 follows the status-times-100 scheme that httpError uses for 5xx fallbacks.
     */
    private fun expiredSession(): ApiResult.ApiError {
        tokenStore.clear()
        return ApiResult.ApiError(http = 401, code = ApiCode.UNAUTHORIZED, message = "登录已过期，请重新登录")
    }

    /**
     * The token's absolute expiry as epoch-seconds, read from the JWT payload `exp` claim.
     * 0 when the claim is absent/unparseable.
     */
    private fun expiresAtEpochSec(token: String): Long {
        // The token is split on dots, and segment 1 is the JWT payload. A token with no dot
        // returns 0.
        val payload = token.split('.').getOrNull(1) ?: return 0L
        // The URL-safe decoder does not require padding, so unpadded JWT segments decode. Invalid
        // characters return 0.
        val bytes = runCatching { Base64.getUrlDecoder().decode(payload) }.getOrNull() ?: return 0L
        val obj = runCatching {
            MerchantApiFactory.json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject
        }.getOrNull() ?: return 0L
        // An exp that is missing, fractional or not numeric gives 0.
        return (obj["exp"] as? JsonPrimitive)?.longOrNull ?: 0L
    }
}
