/*
 * Turns calls that return an ApiEnvelope into ApiResult values without throwing, then reports each
 * result to optional listeners. requestLenient runs the call and sorts the outcome into success,
 * business error, HTTP failure, transport failure or parse failure. HTTP failures go to httpError,
 * which uses errorEnvelope to read the error body; a 401 instead goes to expiredSession. Every
 * result from requestLenient then passes through publish, which may raise a SessionEvent. The
 * TokenStore is the shared state, and it is cleared both on a 401 and on an Unauthorized event.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiEnvelope
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.SessionEvent
import cn.obnetix.merchant.core.TokenStore
import java.io.IOException
import java.util.Base64
import kotlin.text.Charsets
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import retrofit2.HttpException

class MerchantRepository(private val tokenStore: TokenStore) {

    @Volatile
    private var handle: ApiHandle? = null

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
    private suspend fun <T> requestLenient(block: suspend () -> ApiEnvelope<T>): ApiResult<T> {
        // The try is an expression, so every branch, including each catch, yields an ApiResult,
        // and publish always runs once.
        val immediate: ApiResult<T> = try {
            val env = block()
            // Example: an envelope with code 1001 and a blank message becomes ApiError(200, 1001,
            // fallbackMessage(200)).
            if (env.code == 0) {
                ApiResult.Ok(env.data)
            } else {
                ApiResult.ApiError(
                    httpStatus = 200,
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
            ApiResult.Network(message = e.message ?: e.javaClass.simpleName)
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
                httpStatus = 200,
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
            env != null -> ApiResult.ApiError(httpStatus = status, code = env.first, message = env.second)
            // Example: a 503 whose body is not an envelope yields code 50300 and the fallback
            // message for 503. A 404 with such a body yields Parse instead.
            status >= 500 -> ApiResult.ApiError(
                httpStatus = status,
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
        return ApiResult.ApiError(httpStatus = 401, code = 40100, message = "登录已过期，请重新登录")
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

    private data class ApiHandle(val baseUrl: String, val api: MerchantApi)

    private companion object {
        /** Generic message for an HTTP status when no usable server message is available. */
        fun fallbackMessage(httpStatus: Int): String = "请求失败（HTTP $httpStatus）"
    }
}
