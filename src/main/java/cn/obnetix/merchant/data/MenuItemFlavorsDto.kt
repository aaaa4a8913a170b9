package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/**
 * 商品详情 —— 当前仅取 [flavors]。
 *
 * 做成白名单 DTO：解析响应时 `ignoreUnknownKeys` 会丢弃其余字段。
 */
@Serializable
data class MenuItemFlavorsDto(
    val id: String = "",
    val name: String = "",
    val flavors: List<FlavorGroupDto>? = null,
)
