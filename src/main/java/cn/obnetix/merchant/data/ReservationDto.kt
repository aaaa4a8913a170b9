/*
 * Holds one reservation as decoded by kotlinx.serialization from snake_case JSON keys, with a
 * default for every field so that a payload missing keys still decodes. Status and deposit state
 * stay raw strings, and two computed flags compare them with string constants. Nested member,
 * table, dish and deposit data default to null or empty lists.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── 预留单状态 ──
// requested / pending / confirmed / seated / completed / no_show / cancelled / rejected / expired
@Serializable
data class ReservationDto(
    val id: String = "",
    val status: String = "",
    @SerialName("effective_status") val effectiveStatus: String = "",
    @SerialName("reserve_date") val reserveDate: String = "",
    @SerialName("meal_session") val mealSession: String = "",
    val headcount: Int = 0,
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    @SerialName("arrival_time") val arrivalTime: String = "",
    @SerialName("table_preference") val tablePreference: String = "",
    val note: String = "",
    @SerialName("deposit_cents") val depositCents: Long = 0L,
    @SerialName("deposit_status") val depositStatus: String = "",
    @SerialName("hold_expires_at") val holdExpiresAt: String? = null,
    @SerialName("member_id") val memberId: String? = null,
    val member: ReservationMemberDto? = null,
    val source: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("cancel_reason") val cancelReason: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("confirmed_at") val confirmedAt: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("seated_at") val seatedAt: String? = null,
    val tables: List<ReservationTableDto> = emptyList(),
    val dishes: List<ReservationDishDto> = emptyList(),
    val deposits: List<ReservationDepositDto> = emptyList(),
) {
    // Checks the raw status, not effectiveStatus, so a reservation whose status is "requested"
    // reports true even if effectiveStatus differs.
    val isRequested: Boolean get() = status == STATUS_REQUESTED
    // Exact, case-sensitive match on "paid", so an empty or unknown depositStatus gives false
    // whatever depositCents holds.
    val hasPaidDeposit: Boolean get() = depositStatus == "paid"

    // These are the status values as they appear in the JSON, and only STATUS_REQUESTED is used
    // within this class.
    companion object {
        const val STATUS_REQUESTED = "requested"
        const val STATUS_PENDING = "pending"
        const val STATUS_CONFIRMED = "confirmed"
        const val STATUS_SEATED = "seated"
        const val STATUS_COMPLETED = "completed"
        const val STATUS_CANCELLED = "cancelled"
        const val STATUS_NO_SHOW = "no_show"
        const val STATUS_REJECTED = "rejected"
        const val STATUS_EXPIRED = "expired"
    }
}
