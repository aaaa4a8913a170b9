/*
 * Serializable body carrying one table ID, written under the JSON key primary_table_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePrimaryBody(
    @SerialName("primary_table_id") val primaryTableId: String,
)
