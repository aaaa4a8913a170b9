/*
 * Maps one table reservation from snake_case JSON keys; every field has a default, so missing keys
 * decode as empty strings or false.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReservationTableDto(
    @SerialName("table_id") val tableId: String = "",
    @SerialName("table_number") val tableNumber: String = "",
    @SerialName("reserve_date") val reserveDate: String = "",
    @SerialName("meal_session") val mealSession: String = "",
    val active: Boolean = false,
)
