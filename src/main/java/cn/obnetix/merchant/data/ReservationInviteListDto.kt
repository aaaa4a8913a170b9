/*
 * Wraps a JSON list of reservation invites, empty when the field is absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ReservationInviteListDto(
    val list: List<ReservationInviteDto> = emptyList(),
)
