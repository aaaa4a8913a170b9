/*
 * Gives the app its merchant API calls, each returning one typed ApiResult instead of throwing.
 * Every call gets the Retrofit API through currentApi, which caches one instance per configured
 * base URL. Calls then pass through request, which unwraps the response envelope, turns HTTP,
 * decode and I/O exceptions into result variants and publishes the outcome. Session calls also map
 * a 401 business error to expiredSession.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.TokenStore
import cn.obnetix.merchant.core.isUnauthorized
import java.io.IOException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import retrofit2.HttpException

/**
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
        when (val result = requestVoid { currentApi().changePassword(PasswordResetRequest(newPassword)) }) {
            is ApiResult.ApiError -> if (result.isUnauthorized) expiredSession()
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
            is ApiResult.ApiError -> if (result.isUnauthorized) expiredSession()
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

    /**
     * The envelope's success flag decides the variant. On failure the envelope's own code is kept,
     * and a blank message is replaced by the fixed fallback text.
     */
    private fun <T> unwrap(envelope: ApiEnvelope<T>): ApiResult<T> =
        if (envelope.isSuccess) ApiResult.Ok(envelope.data)
        else ApiResult.ApiError(envelope.code, envelope.message.ifBlank { "请求失败" })

    private fun httpError(e: HttpException): ApiResult<Nothing> {
        // A decodable body carries the real business code.
        val body = e.response()?.errorBody()?.string()
        // A null or blank error body skips decoding.
        if (!body.isNullOrBlank()) {
            return try {
                // The data is decoded as a nullable JsonElement, so any payload shape is accepted
                // and only the code and message are used.
                val envelope = MerchantApiFactory.json
                    .decodeFromString<ApiEnvelope<JsonElement?>>(body)
                ApiResult.ApiError(
                    envelope.code,
                    envelope.message.ifBlank { "请求失败" },
                )
            } catch (_: Exception) {
                // Any decode failure keeps the HTTP status code with the fallback message.
                ApiResult.ApiError(e.code(), "请求失败")
            }
        }
        return ApiResult.ApiError(e.code())
    }
}
