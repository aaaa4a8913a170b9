/*
 * Serializable reservation member whose JSON key level_rank maps to levelRank, with defaults so
 * that absent keys still decode.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReservationMemberDto(
    val id: String = "",
    val phone: String = "",
    @SerialName("level_rank") val levelRank: Int = 0,
)
