/*
 * Holds a user profile decoded by kotlinx.serialization; every key is optional and falls back to
 * an empty string, tenant_id included.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserProfileDto(
    @SerialName("user_id") val userId: String = "",
    val role: String = "",
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
)
