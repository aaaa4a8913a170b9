/*
 * OkHttp interceptor that reads the stored token on each request and attaches it as a Bearer
 * Authorization header.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.TokenStore
import okhttp3.Interceptor
import okhttp3.Response

class BearerInterceptor(private val tokenStore: TokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.readToken()
        // A null or blank token passes the request through unchanged, so no empty Bearer value is
        // sent.
        val req = if (token.isNullOrBlank()) {
            chain.request()
        } else {
            chain.request().newBuilder()
                .header(HEADER, "Bearer $token")
                .build()
        }
        return chain.proceed(req)
    }

    private companion object {
        const val HEADER = "Authorization"
    }
}
