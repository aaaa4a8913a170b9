/*
 * Serializable wrapper for a list of group history entries; a missing groups field decodes as
 * empty.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class TableGroupHistoryListDto(val groups: List<GroupHistoryDto> = emptyList())
