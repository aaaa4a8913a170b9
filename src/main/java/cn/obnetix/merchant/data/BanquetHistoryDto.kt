/*
 * Holds one banquet event record decoded from JSON, mapping snake_case keys to Kotlin properties
 * and keeping money as whole cents in Long fields.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes and yields empty
 * strings, zero tables or zero cents instead of failing.
 */
@Serializable
data class BanquetHistoryDto(
    @SerialName("event_id") val eventId: String = "",
    val name: String = "",
    @SerialName("hall_name") val hallName: String = "",
    @SerialName("event_date") val eventDate: String = "",
    @SerialName("meal_session") val mealSession: String = "",
    @SerialName("table_count") val tableCount: Int = 0,
    @SerialName("gross_cents") val grossCents: Long = 0L,
    @SerialName("paid_cents") val paidCents: Long = 0L,
    @SerialName("deposit_applied_cents") val depositAppliedCents: Long = 0L,
    @SerialName("deposit_refund_cents") val depositRefundCents: Long = 0L,
    @SerialName("deposit_refund_status") val depositRefundStatus: String = "",
    @SerialName("member_name") val memberName: String = "",
)
