package cn.obnetix.merchant.core

import kotlinx.serialization.Serializable

/**
 * 与后端 `ApiResponse` 对齐的统一返回包络：业务码 [code]、提示 [message]、可选载荷 [data]。
 */
@Serializable
data class ApiEnvelope<T>(
    val code: Int,
    val message: String,
    val data: T? = null,
)
