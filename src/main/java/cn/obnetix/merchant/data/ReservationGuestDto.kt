/*
 * Holds one reservation guest as a serializable data class, mapping snake_case JSON keys to
 * camelCase properties. Every property has a default, so absent keys decode to empty strings or
 * null.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One guest linked to a reservation.
 * rsvp: yes / no / pending; table_id may be null.
 */
@Serializable
data class ReservationGuestDto(
    val id: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("reservation_id") val reservationId: String = "",
    @SerialName("invite_id") val inviteId: String? = null,
    @SerialName("guest_token") val guestToken: String = "",
    val name: String = "",
    val phone: String = "",
    @SerialName("table_id") val tableId: String? = null,
    @SerialName("seat_label") val seatLabel: String = "",
    val rsvp: String = "", // yes / no / pending
    val note: String = "",
) {
    /**
     * The rsvp field is a plain String, so it can hold values other than these constants, such as
     * its empty default.
     */
    companion object {
        const val RSVP_YES = "yes"
        const val RSVP_NO = "no"
        const val RSVP_PENDING = "pending"
    }
}
