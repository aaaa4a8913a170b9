/*
 * Holds one refund record for kotlinx JSON encoding and decoding, mapping the snake_case keys to
 * camelCase properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the JSON decodes to an empty string, 0.0 or
 * null instead of failing; only createdBy is nullable.
 */
@Serializable
data class RefundDto(
    val id: String = "",
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("refund_no") val refundNo: String = "",
    val amount: Double = 0.0,
    val reason: String = "",
    val status: String = "",
    @SerialName("created_by") val createdBy: String? = null,
    @SerialName("transaction_id") val transactionId: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
)
