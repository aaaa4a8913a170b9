/*
 * Describes one banquet event for JSON through kotlinx.serialization, mapping snake_case keys to
 * these properties and nesting its tables as a list.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other missing key falls back to its default, so status becomes "draft"
 * and defaultHeadcount becomes 10.
 */
@Serializable
data class BanquetEventDto(
    val id: String,
    val name: String = "",
    @SerialName("hall_id") val hallId: String = "",
    @SerialName("hall_name") val hallName: String = "",
    val color: Int = 0,
    @SerialName("event_date") val eventDate: String = "",
    @SerialName("meal_session") val mealSession: String = "",
    val status: String = "draft",
    @SerialName("default_headcount") val defaultHeadcount: Int = 10,
    @SerialName("table_count") val tableCount: Int = 0,
    @SerialName("active_count") val activeCount: Int = 0,
    @SerialName("total_cents") val totalCents: Long = 0,
    val tables: List<BanquetEventTableDto> = emptyList(),
)
