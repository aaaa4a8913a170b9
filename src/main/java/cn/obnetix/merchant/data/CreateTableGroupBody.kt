/*
 * Serializable request body listing table ids as table_ids, with name defaulting to empty.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateTableGroupBody(
    @SerialName("table_ids") val tableIds: List<String>,
    val name: String = "",
)
