/*
 * Serializable request body that names the target table for a merge, under the key
 * target_table_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class MergeTableBody(
    @SerialName("target_table_id") val targetTableId: String,
)
