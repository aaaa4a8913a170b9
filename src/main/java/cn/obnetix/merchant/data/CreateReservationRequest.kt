/*
 * Describes the body sent to create a reservation, serialized by kotlinx.serialization with
 * snake_case keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The opt-in is needed because EncodeDefault is experimental; it makes unchanged defaults such as
 * arrival "18:00" and deposit 0 still appear in the JSON, while memberId, lacking it, is dropped
 * at null under a default Json configuration.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateReservationRequest(
    @SerialName(value = "reserve_date")
    val reserveDate: String,
    @SerialName(value = "meal_session")
    val mealSession: String,
    val headcount: Int,
    @SerialName(value = "contact_name")
    val contactName: String,
    @SerialName(value = "contact_phone")
    val contactPhone: String,
    @EncodeDefault
    @SerialName(value = "arrival_time")
    val arrivalTime: String = "18:00",
    @EncodeDefault
    @SerialName(value = "table_preference")
    val tablePreference: String = "",
    @EncodeDefault
    val note: String = "",
    @SerialName(value = "table_ids")
    val tableIds: List<String>,
    @EncodeDefault
    val dishes: List<ReservationDishInput> = emptyList(),
    @EncodeDefault
    @SerialName(value = "deposit_cents")
    val depositCents: Long = 0,
    @SerialName(value = "member_id")
    val memberId: String? = null,
)
