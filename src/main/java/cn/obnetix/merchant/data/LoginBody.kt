package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商户登录请求体：username / password / device_id。
 */
@Serializable
data class LoginBody(
    val username: String,
    val password: String,
    @SerialName("device_id") val deviceId: String,
)
