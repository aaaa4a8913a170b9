/*
 * Holds a user record decoded by kotlinx.serialization; user_id and role must be present, while
 * the other keys fall back to their defaults.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    @SerialName("user_id") val id: String,
    @SerialName("nickname") val name: String = "",
    val role: String,
    @SerialName("tenant_id") val tenantId: String? = null,
    val username: String = "",
)
