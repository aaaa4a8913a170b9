/*
 * Models a merged-table group decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys through SerialName; every field except id has a default, so a payload with only id decodes
 * to a group with empty lists and zero counts and cents.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 并台分组 DTO。
 *
 * [events] 为该分组附带的事件列表。
 */
@Serializable
data class TableGroupDto(
    val id: String,
    val name: String = "",
    val status: String = "",
    /** 主台 id。 */
    @SerialName("primary_table_id") val primaryTableId: String = "",
    /** 会员 id；无则 null。 */
    @SerialName("member_id") val memberId: String? = null,
    val tables: List<GroupTableDto> = emptyList(),
    val order: GroupOrderDto? = null,
    @SerialName("item_count") val itemCount: Int = 0,
    val items: List<GroupItemDto> = emptyList(),
    @SerialName("total_cents") val totalCents: Long = 0L,
    @SerialName("shared_order") val sharedOrder: GroupOrderDto? = null,
    @SerialName("table_orders") val tableOrders: List<GroupOrderDto> = emptyList(),
    @SerialName("deposit_available_cents") val depositAvailableCents: Long = 0L,
    val events: List<GroupEventDto> = emptyList(),
) {
    companion object {
        /**
         * Decoding does not check status against this value, and the default empty status never
         * equals it.
         */
        const val STATUS_OPEN = "open"
    }
}
