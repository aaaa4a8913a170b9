/*
 * Holds one order's detail as decoded by kotlinx.serialization, with @SerialName mapping each
 * snake_case JSON key to a camelCase property. The class has no methods. Callers read its fields
 * directly, and equality, copy and hashing come from it being a data class. Money arrives in two
 * shapes, Double amounts and Long values in cents, so each must be read in the unit its name gives
 * and converted before mixing. Times are kept as raw strings and are never parsed here.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding fails when the JSON has no id. Any other absent key takes
 * its default: an empty string, zero or null. A JSON null sent for a non-nullable field such as
 * orderNo still fails unless the Json instance coerces input values. Items and returns stay null
 * when absent, and callers must tell that apart from an empty list.
 */
@Serializable
data class OrderDetailDto(
    val id: String,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("banquet_event_id") val banquetEventId: String? = null,
    @SerialName("billing_scope") val billingScope: String = "",
    // Table info
    @SerialName("table_id") val tableId: String? = null,
    @SerialName("table_number") val tableNumber: String = "",
    @SerialName("queue_number") val queueNumber: String = "",
    @SerialName("order_type") val orderType: String = "",
    // Amounts
    @SerialName("total_amount") val totalAmount: Double = 0.0,
    @SerialName("round_off_amount") val roundOffAmount: Double = 0.0,
    @SerialName("pay_amount_cents") val payAmountCents: Long = 0L,
    @SerialName("wechat_paid_cents") val wechatPaidCents: Long = 0L,
    @SerialName("balance_paid_cents") val balancePaidCents: Long = 0L,
    @SerialName("discount_scheme_id") val discountSchemeId: String? = null,
    @SerialName("discount_name") val discountName: String = "",
    @SerialName("discount_rate_bp") val discountRateBp: Int = 0,
    @SerialName("discount_amount") val discountAmount: Double = 0.0,
    @SerialName("discount_operator_name") val discountOperatorName: String = "",
    @SerialName("points_discount_cents") val pointsDiscountCents: Long = 0L,
    @SerialName("coupon_discount_cents") val couponDiscountCents: Long = 0L,
    @SerialName("coupon_discount") val couponDiscount: Double = 0.0,
    @SerialName("coupon_name") val couponName: String = "",
    @SerialName("refund_status") val refundStatus: String = "",
    @SerialName("refunded_amount_cents") val refundedAmountCents: Long = 0L,
    @SerialName("refund_reason") val refundReason: String = "",
    @SerialName("payable_amount") val payableAmount: Double = 0.0,
    @SerialName("paid_amount") val paidAmount: Double = 0.0,
    @SerialName("status") val status: String = "",
    @SerialName("pay_status") val payStatus: String = "",
    @SerialName("pay_type") val payType: String? = null,
    @SerialName("transaction_id") val transactionId: String = "",
    @SerialName("pay_time") val payTime: String? = null,
    @SerialName("opened_at") val openedAt: String? = null,
    @SerialName("closed_at") val closedAt: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("items") val items: List<OrderItemDto>? = null,
    @SerialName("returns") val returns: List<ReturnBatchDto>? = null,
    @SerialName("member_id") val memberId: String? = null,
    @SerialName("member_name") val memberName: String = "",
    @SerialName("customer_user_id") val customerUserId: String? = null
)
