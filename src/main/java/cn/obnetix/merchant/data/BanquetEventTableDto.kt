/*
 * Holds one table of a banquet event for kotlinx.serialization JSON, mapping snake_case keys onto
 * Kotlin properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only eventTableId and tableId; any other missing key takes its default, such
 * as empty strings and zero counts or cents.
 */
@Serializable
data class BanquetEventTableDto(
    @SerialName("event_table_id") val eventTableId: String,
    @SerialName("table_id") val tableId: String,
    @SerialName("table_number") val tableNumber: String = "",
    @SerialName("zone_id") val zoneId: String = "",
    @SerialName("zone_name") val zoneName: String = "",
    val headcount: Int = 0,
    val status: String = "pending",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("total_cents") val totalCents: Long = 0,
    @SerialName("item_count") val itemCount: Int = 0,
)
