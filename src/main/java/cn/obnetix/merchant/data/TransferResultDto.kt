/*
 * Serializable result of a transfer from a source to a target order, with snake_case JSON keys
 * mapped to Kotlin names; every field has a default, so missing keys decode as false, an empty
 * string or zero.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TransferResultDto(
    @SerialName("source_closed") val sourceClosed: Boolean = false,
    @SerialName("target_order_id") val targetOrderId: String = "",
    @SerialName("target_table_opened") val targetTableOpened: Boolean = false,
    @SerialName("moved_item_count") val movedItemCount: Int = 0,
    @SerialName("moved_quantity") val movedQuantity: Int = 0,
)
