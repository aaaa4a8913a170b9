/*
 * Serializable request body for changing a reservation, with each property mapped to a snake_case
 * JSON key through SerialName.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a caller fills in only the fields it changes; whether null
 * fields are written out depends on the Json instance's encodeDefaults and explicitNulls settings.
 */
@Serializable
data class UpdateReservationRequest(
    @SerialName("reserve_date") val reserveDate: String? = null,
    @SerialName("meal_session") val mealSession: String? = null,
    @SerialName("contact_name") val contactName: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    @SerialName("arrival_time") val arrivalTime: String? = null,
    val headcount: Int? = null,
    @SerialName("table_preference") val tablePreference: String? = null,
    val note: String? = null,
    @SerialName("table_ids") val tableIds: List<String>? = null,
    @SerialName("deposit_cents") val depositCents: Long? = null,
    @SerialName("member_id") val memberId: String? = null,
)
