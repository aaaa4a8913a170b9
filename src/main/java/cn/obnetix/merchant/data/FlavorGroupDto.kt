/*
 * Serializable flavor group in which only id must be present in the input, while every other field
 * falls back to its default.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FlavorGroupDto(
    val id: String,
    val name: String = "",
    val category: String = "",
    @SerialName("select_type") val selectType: String = "single",
    @SerialName("fixed_count") val fixedCount: Int = 0,
    val options: List<FlavorOptionDto> = emptyList(),
)
