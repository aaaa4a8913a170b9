/*
 * Serializable request body naming a table by id, sent as table_id, with headcount defaulting to
 * 0.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AddTableToGroupBody(
    @SerialName("table_id") val tableId: String,
    val headcount: Int = 0,
)
