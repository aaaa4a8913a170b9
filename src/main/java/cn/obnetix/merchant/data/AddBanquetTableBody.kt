/*
 * Serializable request body pairing a table id, sent as table_id, with a mode string.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddBanquetTableBody(
    @SerialName("table_id") val tableId: String,
    val mode: String,
)
