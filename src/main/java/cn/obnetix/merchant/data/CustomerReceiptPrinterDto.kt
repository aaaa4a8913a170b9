/*
 * Describes one printer from serialized data; absent fields decode as empty strings and false.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerReceiptPrinterDto(
    val id: String = "",
    val name: String = "",
    @SerialName("is_default") val isDefault: Boolean = false,
)
