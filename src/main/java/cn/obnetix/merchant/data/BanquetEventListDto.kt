/*
 * Serializable wrapper for a list of banquet events; an absent events field decodes as an empty
 * list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetEventListDto(
    val events: List<BanquetEventDto> = emptyList(),
)
