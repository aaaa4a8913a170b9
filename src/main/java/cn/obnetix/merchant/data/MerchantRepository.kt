/*
 * Wraps each merchant backend call in request(), which runs a lambda against currentApi() and
 * yields an ApiResult of Ok, ApiError, Network or Parse. Login stores the returned token in
 * tokenStore only on success. The account, tenant, subscription, banquet and shift reads all turn
 * an unauthorized ApiError into expiredSession(). Terminal registration and table listing pass the
 * request() result through unchanged.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.core.SessionEvent
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.core.isUnauthorized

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

    @Volatile private var handle: ApiHandle? = null

    /** 会话事件回调。 */
    var onSessionEvent: ((SessionEvent) -> Unit)? = null

    /** 网络事件回调。 */
    var onNetworkEvent: ((ApiResult<*>) -> Unit)? = null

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

}
