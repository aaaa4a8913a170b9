/*
 * Holds one order decoded by kotlinx.serialization, mapping snake_case keys onto properties, where
 * only id must be present.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys take the defaults, so absent items stays null rather than becoming an empty list.
 */
@Serializable
data class OrderDto(
    val id: String,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("table_id") val tableId: String? = null,
    @SerialName("banquet_event_id") val banquetEventId: String? = null,
    val status: String = "",
    @SerialName("pay_status") val payStatus: String = "",
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    val items: List<OrderItemDto>? = null,
)
