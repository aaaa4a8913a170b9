/*
 * Holds one table record decoded from or encoded to JSON through kotlinx.serialization, with
 * SerialName mapping snake_case keys onto camelCase properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required, so decoding fails without it; any other missing key takes its default,
 * leaving empty strings and zeros for tables with no order, banquet, parent or group.
 */
@Serializable
data class TableDto(
    val id: String,
    @SerialName("table_number") val tableNumber: String = "",
    val status: String = "free",
    val capacity: Int = 0,
    val area: String = "",
    @SerialName("current_order_id") val currentOrderId: String = "",
    @SerialName("current_amount") val currentAmount: Double = 0.0,
    @SerialName("active_item_count") val activeItemCount: Int = 0,
    @SerialName("current_order_status") val currentOrderStatus: String = "",
    // 当前订单开台时间
    @SerialName("current_opened_at") val currentOpenedAt: String = "",
    @SerialName("banquet_hall_name") val banquetHallName: String = "",
    @SerialName("banquet_event_name") val banquetEventName: String = "",
    @SerialName("banquet_event_id") val banquetEventId: String = "",
    @SerialName("banquet_event_color") val banquetEventColor: Int = 0,
    // 是否为临时台位
    @SerialName("is_temporary") val isTemporary: Boolean = false,
    @SerialName("parent_table_id") val parentTableId: String = "",
    @SerialName("parent_table_number") val parentTableNumber: String = "",
    @SerialName("guest_count") val guestCount: Int = 0,
    // 台位是否已锁定
    @SerialName("is_locked") val isLocked: Boolean = false,
    @SerialName("group_id") val groupId: String = ""
) {
    companion object {
        /**
         * Equals the status default, so a record without a status key compares equal to this
         * constant.
         */
        const val STATUS_FREE = "free"
    }
}
