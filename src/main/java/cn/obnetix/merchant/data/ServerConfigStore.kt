/*
 * Holds the server base URL in memory as a StateFlow; setBaseUrl accepts only input that parses as
 * an HTTP URL, and rejects http addresses unless cleartext is allowed.
 */
package cn.obnetix.merchant.data

import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 用户可配置服务器地址，不持久化。
 * 读取 [baseUrl] 的 `.value` 始终非空（无配置=默认）。
 *
 * [allowCleartext] 决定是否允许非 https（明文 http）地址。
 */
class ServerConfigStore(private val allowCleartext: Boolean = false) {
    val baseUrl = MutableStateFlow(DEFAULT_BASE_URL)

    /** 是否为明文 http:// 地址。 */
    fun isCleartext(raw: String): Boolean = candidateUrl(raw)?.toHttpUrlOrNull()?.scheme.equals("http", true)

    /** 设置新地址（已规范化，去尾斜线保证可解析）；非法/被禁的返回 false 不改。 */
    fun setBaseUrl(raw: String): Boolean {
        val normalized = normalize(raw) ?: return false
        if (!allowCleartext && isCleartext(normalized)) return false   // 禁明文
        // Skipping equal values means collectors see no new emission.
        if (baseUrl.value != normalized) baseUrl.value = normalized
        return true
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://merchant-server.example/bbq/api/v1"

        /** 构造候选 URL：无尾斜线补上以便 `HttpUrl.parse` 校验。空 → null。 */
        private fun candidateUrl(raw: String): String? {
            val s = raw.trim()
            if (s.isEmpty()) return null
            return if (s.endsWith("/")) s else "$s/"
        }

        /** 规范化地址：可解析后去掉尾部 '/'。空或解析失败返回 null。 */
        private fun normalize(raw: String?): String? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) return null
            // Parsing only validates; the stored text keeps the user's form minus trailing
            // slashes.
            candidateUrl(s)?.toHttpUrlOrNull() ?: return null
            return s.trimEnd('/')
        }
    }
}
