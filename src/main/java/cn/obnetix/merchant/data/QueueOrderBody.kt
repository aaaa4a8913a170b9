/*
 * Pairs a guest count, defaulting to 0, with required order items for serialization.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class QueueOrderBody(
    @SerialName("guest_count") val guestCount: Int = 0,
    val items: List<OrderItemInputDto>,
)
