package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

/** 宴会场地：厅 → 区。**/
@Serializable
data class BanquetHallDto(
    val id: String,
    val name: String = "",
    val status: String = "active",
    val zones: List<BanquetZoneDto> = emptyList(),
)
