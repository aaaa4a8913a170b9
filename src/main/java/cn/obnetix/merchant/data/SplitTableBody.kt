package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分桌请求体；headcounts 为 id → 人数。 */
@Serializable
data class SplitTableBody(
    @SerialName("table_id") val tableId: String,
    @SerialName("new_primary_id") val newPrimaryId: String? = null,
    val headcounts: Map<String, Int> = emptyMap(),
    val reason: String = "",
)
