package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 修改就餐人请求体 */
@Serializable
data class UpdateReservationGuestRequest(
    val name: String? = null,
    val phone: String? = null,
    @SerialName("table_id") val tableId: JsonElement? = null,
    @SerialName("seat_label") val seatLabel: String? = null,
    val note: String? = null,
)
