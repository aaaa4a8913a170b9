/*
 * Wraps a JSON list of reservation deposits, empty when the field is absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ReservationDepositListDto(
    val list: List<ReservationDepositDto> = emptyList(),
)
