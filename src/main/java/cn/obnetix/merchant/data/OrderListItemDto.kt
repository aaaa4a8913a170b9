package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 订单列表中的一条。
 */
@Serializable
data class OrderListItemDto(
    val id: String,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("table_id") val tableId: String = "",
    @SerialName("table_number") val tableNumber: String = "",
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    @SerialName("discount_amount") val discountAmount: Double = 0.0,
    val status: String = "",
    @SerialName("pay_status") val payStatus: String = "",
    @SerialName("items_count") val itemsCount: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("queue_number") val queueNumber: String = "",
    @SerialName("refund_status") val refundStatus: String = "",
    @SerialName("checkout_operator_name") val checkoutOperatorName: String = "",
    @SerialName("checkout_requested_at") val checkoutRequestedAt: String? = null,
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("banquet_event_id") val banquetEventId: String? = null,
)
