/*
 * Pairs a guest with its table_number; absent fields become a default guest or empty string.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReservationGuestViewDto(
    val guest: ReservationGuestDto = ReservationGuestDto(),
    @SerialName("table_number") val tableNumber: String = "",
)
