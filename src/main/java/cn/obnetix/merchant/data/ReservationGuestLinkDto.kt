/*
 * Carries a guest_token and link from JSON; absent fields become empty strings.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReservationGuestLinkDto(
    @SerialName("guest_token") val guestToken: String = "",
    val link: String = "",
)
