/*
 * Serializable banquet status in which every field has a default, so missing JSON keys decode to
 * those values.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys onto camelCase properties.
 */
@Serializable
data class BanquetStatusDto(
    @SerialName("in_chain") val inChain: Boolean = false,
    val banquet: BanquetSubDto = BanquetSubDto(),
    @SerialName("configured_mode") val configuredMode: String = "banquet",
    val mode: String = "normal",
    @SerialName("banquet_enabled") val banquetEnabled: Boolean = false,
)
