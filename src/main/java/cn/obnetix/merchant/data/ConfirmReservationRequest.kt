/*
 * Holds a reservation confirmation for kotlinx.serialization, renaming most properties to
 * snake_case keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only headcount keeps its property name as its key; the deposit is whole cents.
 */
@Serializable
data class ConfirmReservationRequest(
    @SerialName("reserve_date") val reserveDate: String,
    @SerialName("meal_session") val mealSession: String,
    val headcount: Int,
    @SerialName("table_ids") val tableIds: List<String>,
    @SerialName("deposit_cents") val depositCents: Long,
)
