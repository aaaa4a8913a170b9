/*
 * Serializable list of banquet history entries; a missing events field decodes as empty.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetHistoryListDto(
    val events: List<BanquetHistoryDto> = emptyList(),
)
