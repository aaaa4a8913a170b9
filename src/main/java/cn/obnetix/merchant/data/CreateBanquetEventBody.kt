/*
 * Carries the fields for creating a banquet event as a kotlinx.serialization body: the hall, date,
 * meal session, default headcount and table ids.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys are snake_case; member and reservation ids may be left null.
 */
@Serializable
data class CreateBanquetEventBody(
    @SerialName("hall_id") val hallId: String,
    val name: String,
    @SerialName("event_date") val eventDate: String,
    @SerialName("meal_session") val mealSession: String,
    @SerialName("default_headcount") val defaultHeadcount: Int,
    @SerialName("table_ids") val tableIds: List<String>,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("reservation_id") val reservationId: String? = null,
)
