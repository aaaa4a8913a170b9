/*
 * Mirrors a serialized subscription record, mapping snake_case keys onto properties; every field
 * has a default, so absent keys decode without failing.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionStatusDto(
    val id: String = "",
    val plan: String = "",
    @SerialName("plan_type") val planType: String = "",
    @SerialName("expiry_date") val expiryDate: String = "",
    @SerialName("end_date") val endDate: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    val status: String = "",
)
