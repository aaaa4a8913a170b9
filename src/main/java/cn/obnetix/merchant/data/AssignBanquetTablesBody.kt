/*
 * Request body that names a zone and a list of its tables, with JSON keys in snake_case.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The member and reservation ids may be left out and default to null.
 */
@Serializable
data class AssignBanquetTablesBody(
    @SerialName("zone_id") val zoneId: String,
    @SerialName("table_ids") val tableIds: List<String>,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("reservation_id") val reservationId: String? = null,
)
