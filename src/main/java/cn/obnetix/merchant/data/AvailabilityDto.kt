/*
 * Carries availability for one date and session: per-table entries, counts, and total and
 * remaining numbers.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing fields instead of throwing.
 */
@Serializable
data class AvailabilityDto(
    val date: String = "",
    val session: String = "",
    val tables: List<TableAvailabilityDto> = emptyList(),
    val counts: AvailabilityCountsDto = AvailabilityCountsDto(),
    val total: Int = 0,
    val remaining: Int = 0,
)
