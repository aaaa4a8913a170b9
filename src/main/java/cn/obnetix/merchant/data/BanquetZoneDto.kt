/*
 * Serializable zone with its tables; every field except id falls back to a default when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetZoneDto(
    val id: String,
    val name: String = "",
    val status: String = "active",
    val sort: Int = 0,
    val tables: List<BanquetHallTableDto> = emptyList(),
)
