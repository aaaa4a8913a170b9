/*
 * Wraps a JSON list of guest views, empty when the field is absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ReservationGuestListDto(
    val list: List<ReservationGuestViewDto> = emptyList(),
)
