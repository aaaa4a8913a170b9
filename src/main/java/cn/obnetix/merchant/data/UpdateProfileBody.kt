package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 资料更新请求体（仅 name、avatar_url） */
@Serializable
data class UpdateProfileBody(
    val name: String,
    @SerialName("avatar_url") val avatarUrl: String,
)
