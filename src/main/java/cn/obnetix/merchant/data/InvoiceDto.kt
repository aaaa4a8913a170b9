/*
 * Holds one invoice record decoded with kotlinx.serialization, mapping snake_case JSON keys to
 * Kotlin properties; every field has a default, so keys missing from the payload still decode.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvoiceDto(
    val id: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("group_id") val groupId: String? = null,
    @SerialName("invoice_profile_id") val invoiceProfileId: String? = null,
    @SerialName("title_type") val titleType: String = "",
    val title: String = "",
    @SerialName("tax_no") val taxNo: String = "",
    val email: String = "",
    val phone: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0L,
    val status: String = "",
    val remark: String = "",
    @SerialName("issued_at") val issuedAt: String? = null,
    @SerialName("issued_by") val issuedBy: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("updated_at") val updatedAt: String = "",
) {
    /**
     * Each flag is an exact, case-sensitive match on status, so an unknown value such as "Issued"
     * leaves all three false.
     */
    val isPending: Boolean get() = status == STATUS_PENDING
    val isIssued: Boolean get() = status == STATUS_ISSUED
    val isVoid: Boolean get() = status == STATUS_VOID

    /**
     * The title constants are meant for titleType, but nothing in this class checks titleType
     * against them.
     */
    companion object {
        const val TITLE_PERSONAL = "personal"
        const val TITLE_COMPANY = "company"
        const val STATUS_PENDING = "pending"
        const val STATUS_ISSUED = "issued"
        const val STATUS_VOID = "void"
    }
}
