/*
 * Carries one queue board entry, decoded by kotlinx.serialization from snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as empty strings, a zero item count and a 0.0 amount.
 */
@Serializable
data class QueueBoardItemDto(
    val id: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("queue_number") val queueNumber: String = "",
    @SerialName("queue_progress") val queueProgress: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("total_amount") val totalAmount: Double = 0.0,
)
