/*
 * Deserializes one printed entry; a missing batch_no decodes as zero.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerReceiptPrintedDto(
    @SerialName("batch_no") val batchNo: Int = 0,
)
