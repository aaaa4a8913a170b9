/*
 * Serializable banquet invoice request where every field except title has a default.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanquetInvoiceBody(
    @SerialName("title_type") val titleType: String = "personal",
    val title: String,
    @SerialName("tax_no") val taxNo: String = "",
    val email: String = "",
    val phone: String = "",
    val remark: String = "",
)
