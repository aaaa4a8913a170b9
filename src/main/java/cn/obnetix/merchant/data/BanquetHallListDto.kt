/*
 * Serializable wrapper for a list of banquet halls; an absent halls field decodes as an empty
 * list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetHallListDto(
    val halls: List<BanquetHallDto> = emptyList(),
)
