/*
 * Table record decoded from JSON; every field except id falls back to an empty string or zero when
 * absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupTableDto(
    val id: String,
    @SerialName("table_number")
    val tableNumber: String = "",
    val status: String = "",
    val headcount: Int = 0
)
