/*
 * Decodes a saved invoice title profile from snake_case JSON; only id is required, and other
 * fields default to empty or false.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvoiceProfileDto(
    val id: String,
    @SerialName("title_type") val titleType: String = "",
    val title: String = "",
    @SerialName("tax_no") val taxNo: String = "",
    val email: String = "",
    val phone: String = "",
    @SerialName("is_default") val isDefault: Boolean = false,
)
