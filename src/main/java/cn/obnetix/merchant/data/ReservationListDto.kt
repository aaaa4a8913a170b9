/*
 * Wraps one page of reservations with the total count; absent fields decode as an empty list and 0.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class ReservationListDto(
    val list: List<ReservationDto> = emptyList(),
    /** 符合条件的总条数（不只本页）。 */
    val total: Long = 0,
)
