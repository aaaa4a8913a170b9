package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 宴会厅桌位 */
@Serializable
data class BanquetHallTableDto(
    val id: String,
    @SerialName("table_id") val tableId: String,
    @SerialName("table_number") val tableNumber: String = "",
    val capacity: Int = 0,
    val occupied: Boolean = false,
)
