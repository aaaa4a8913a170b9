/*
 * JSON request body for issuing an invoice on an order.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Opt-in for EncodeDefault: optional fields are still written as empty strings when unset, while
 * order_id, title_type, title and amount_cents have no default and must be given.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateInvoiceRequest(
    @SerialName("order_id") val orderId: String,
    @EncodeDefault @SerialName("group_id") val groupId: String = "",
    @SerialName("title_type") val titleType: String,
    val title: String,
    @EncodeDefault @SerialName("tax_no") val taxNo: String = "",
    @EncodeDefault val email: String = "",
    @EncodeDefault val phone: String = "",
    @EncodeDefault val remark: String = "",
    @SerialName("amount_cents") val amountCents: Long,
    @EncodeDefault @SerialName("invoice_profile_id") val invoiceProfileId: String = "",
)
