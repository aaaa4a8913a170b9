/*
 * Defines the serialized body for creating a reservation guest, mapping Kotlin property names to
 * snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateReservationGuestRequest(
    val name: String,
    @EncodeDefault val phone: String = "",
    @SerialName("table_id") val tableId: String? = null,
    @EncodeDefault @SerialName("seat_label") val seatLabel: String = "",
    @EncodeDefault val note: String = "",
    @SerialName("invite_id") val inviteId: String? = null,
)
