/*
 * Serializable body for placing an order, carrying one table's item inputs under snake_case JSON
 * keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only table id and items are required; guest count and billing scope fall back to defaults when
 * absent.
 */
@Serializable
data class PlaceOrderBody(
    @SerialName("table_id") val tableId: String,
    @SerialName("guest_count") val guestCount: Int = 0,
    @SerialName("billing_scope") val billingScope: String = "",
    val items: List<OrderItemInputDto>,
)
