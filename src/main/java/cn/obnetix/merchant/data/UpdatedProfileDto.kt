/*
 * Serializable profile record whose fields all default to an empty string, so a JSON object
 * missing any of these keys still decodes.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdatedProfileDto(
    @SerialName("user_id")   val userId: String = "",
    val username: String = "",
    val nickname: String = "",
    val role: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("wx_avatar") val avatarUrl: String = "",
)
