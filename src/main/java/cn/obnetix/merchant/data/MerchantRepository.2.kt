/*
 * Wraps the gateway calls for table and order operations, each returning an ApiResult. Most
 * methods pass a currentApi() call to request or requestLenient. tableDishes also turns a null
 * payload into an empty list and passes every error variant through unchanged. lockTable builds
 * its own OkHttp PUT on the IO dispatcher instead. It reads the base URL and token fresh on every
 * call and maps responses and exceptions into ApiResult itself.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.TokenStore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 网关 API 层。大部分请求经 currentApi() 发出；锁台用裸 OkHttp 直发，并带上登录 token。
 */
class MerchantRepository(
    private val tokenStore: TokenStore,
    private val serverConfig: ServerConfigStore,
) {
    private companion object {
        fun fallbackMessage(http: Int): String = "请求失败（HTTP $http）"
    }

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
                else if (r.code == 401) expiredSession()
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
}
