package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 分组事件记录 */
@Serializable
data class GroupEventDto(
    val id: String = "",
    @SerialName("event_type") val eventType: String = "",
    @SerialName("table_id") val tableId: String? = null,
    @SerialName("reservation_id") val reservationId: String? = null,
    @SerialName("actor_name") val actorName: String = "",
    val headcount: Int = 0,
    @SerialName("share_cents") val shareCents: Long = 0,
    val reason: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
