/*
 * Decodes a flat profile payload whose JSON keys differ from property names, then converts it into
 * the shared user type.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 平铺结构（user_id / nickname / role / tenant_id / username），没有嵌套 `user` 对象。
 * 通过 [toUser] 把平铺字段映射回 [UserDto] 后再暴露给上层使用。
 */
@Serializable
data class MeData(
    @SerialName("user_id") val id: String,
    @SerialName("nickname") val name: String = "",
    val role: String,
    @SerialName("tenant_id") val tenantId: String? = null,
    val username: String = "",
) {
    /**
     * Copies fields one-to-one, so a missing nickname or username becomes an empty string and a
     * missing tenant_id becomes null.
     */
    fun toUser(): UserDto = UserDto(
        id = id,
        name = name,
        role = role,
        tenantId = tenantId,
        username = username,
    )
}
