/*
 * Builds the MerchantApi for the merchant backend. create normalises the base URL, takes its
 * OkHttp client from buildClient and decodes bodies with the shared json settings. Every request
 * goes through BearerInterceptor with the given TokenStore. In debug builds, a header-level
 * logging interceptor is added after it.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.BuildConfig
import cn.obnetix.merchant.core.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 组装商户后端的 Retrofit/OkHttp 实例。
 */
object MerchantApiFactory {

    /**
     * 连接 / 读 / 写 / 单次调用四类超时（毫秒）。
     */
    const val CONNECT_TIMEOUT_MS = 10_000
    const val READ_TIMEOUT_MS = 30_000
    const val WRITE_TIMEOUT_MS = 30_000
    /**
     * The call timeout bounds the whole call, so 60 s caps a request even when its connect (10 s)
     * and read or write (30 s each) phases each stay within their own limits.
     */
    const val CALL_TIMEOUT_MS = 60_000

    /**
     * 构建带 `Authorization: Bearer …` 注入 +（debug）网络日志的 OkHttp 客户端。
     * [logger] 为空时使用 [HttpLoggingInterceptor] 的默认日志输出。
     */
    fun buildClient(
        tokenStore: TokenStore,
        debug: Boolean = BuildConfig.DEBUG,
        logger: ((String) -> Unit)? = null,
    ): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(CONNECT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(READ_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .writeTimeout(WRITE_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .callTimeout(CALL_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)
        .addInterceptor(BearerInterceptor(tokenStore))
        .apply {
            // Logging is added after BearerInterceptor, so the logged request already carries the
            // Authorization header, which is why its value is redacted below.
            if (debug) {
                val log = if (logger != null) {
                    HttpLoggingInterceptor(HttpLoggingInterceptor.Logger(logger))
                } else {
                    HttpLoggingInterceptor()
                }
                // HEADERS logs the request and response lines and headers, but never the bodies.
                log.level = HttpLoggingInterceptor.Level.HEADERS
                log.redactHeader("Authorization")
                addInterceptor(log)
            }
        }
        .build()

    /**
     * `baseUrl` 必须以 `/` 结尾（Retrofit 要求；此处补齐）。
     */
    fun create(baseUrl: String, tokenStore: TokenStore, debug: Boolean = BuildConfig.DEBUG): MerchantApi {
        val base = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(buildClient(tokenStore, debug))
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(MerchantApi::class.java)
    }

    /**
     * 响应侧 codec：`ignoreUnknownKeys=true` 忽略后端多余字段；`explicitNulls=false` 让
     * null 可选字段不被序列化成显式 `null`；不允许特殊浮点值。
     */
    @OptIn(ExperimentalSerializationApi::class)
    internal val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // NaN and Infinity are treated as errors instead of being encoded or decoded.
        allowSpecialFloatingPointValues = false
    }
}
