/*
 * Serializable wrapper for a list of table groups; a missing groups field decodes as an empty
 * list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class TableGroupListDto(val groups: List<TableGroupDto> = emptyList())
