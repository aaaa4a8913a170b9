/*
 * Holds one table's availability decoded from snake_case JSON; every field has a default, so
 * missing keys give empty strings, zero capacity or a null reservation.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 桌位占用状态；status 取值见 STATUS_* 常量。
// reservation_id 可空。
@Serializable
data class TableAvailabilityDto(
    @SerialName("table_id") val tableId: String = "",
    @SerialName("table_number") val tableNumber: String = "",
    val capacity: Int = 0,
    val area: String = "",
    val status: String = "",
    @SerialName("reservation_id") val reservationId: String? = null,
) {
    /**
     * These are plain strings rather than an enum, so any status text still decodes and callers
     * compare against these values.
     */
    companion object {
        const val STATUS_FREE = "free"
        const val STATUS_CONFIRMED = "confirmed"
        const val STATUS_HELD = "held"
        const val STATUS_OCCUPIED = "occupied"
        const val STATUS_LOCKED = "locked"
    }
}
