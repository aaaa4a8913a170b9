/*
 * Describes a request to create a reservation invite; opting into experimental serialization lets
 * @EncodeDefault always write fields left at their defaults.
 */
@file:OptIn(ExperimentalSerializationApi::class)

package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only title is required; omitted fields are still encoded, e.g. show_seat as true and
 * expires_in_days as 7.
 */
@Serializable
data class CreateReservationInviteRequest(
    val title: String,
    @EncodeDefault @SerialName("host_name") val hostName: String = "",
    @EncodeDefault val message: String = "",
    @EncodeDefault @SerialName("show_dishes") val showDishes: Boolean = false,
    @EncodeDefault @SerialName("show_seat") val showSeat: Boolean = true,
    @EncodeDefault @SerialName("expires_in_days") val expiresInDays: Int = 7,
)
