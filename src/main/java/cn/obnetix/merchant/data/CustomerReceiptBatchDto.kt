/*
 * Serializable record of a receipt batch's number, item count and time.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent.
 */
@Serializable
data class CustomerReceiptBatchDto(
    @SerialName("batch_no") val batchNo: Int = 0,
    @SerialName("items_count") val itemsCount: Int = 0,
    val time: String = "",
)
