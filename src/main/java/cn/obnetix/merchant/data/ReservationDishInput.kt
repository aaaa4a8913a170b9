package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 订菜单在预约中的单项 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ReservationDishInput(
    @EncodeDefault @SerialName("menu_item_id") val menuItemId: String? = null,
    @EncodeDefault @SerialName("item_name") val itemName: String = "",
    @EncodeDefault @SerialName("price_cents") val priceCents: Long = 0,
    @EncodeDefault @SerialName("qty") val qty: Int = 1,
    @EncodeDefault @SerialName("remark") val remark: String = "",
)
