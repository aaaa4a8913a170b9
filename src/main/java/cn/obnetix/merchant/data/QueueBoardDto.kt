package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 排队看板数据；[list] 缺省为空列表。 */
@Serializable
data class QueueBoardDto(val list: List<QueueBoardItemDto> = emptyList())
