/*
 * Decodes one dish line of an order from snake_case JSON. Prices are yuan Doubles; flavor_info is
 * kept as raw JSON because it comes either as a {"text": ...} object or as plain text.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** 订单菜品行。 */
@Serializable
data class OrderItemDto(
    val id: String,
    @SerialName("menu_item_id") val menuItemId: String? = null,
    @SerialName("item_name") val itemName: String = "",
    val quantity: Int = 0,
    /** 已退份数 */
    @SerialName("returned_quantity") val returnedQuantity: Int = 0,
    @SerialName("unit_price") val unitPrice: Double = 0.0,
    @SerialName("total_price") val totalPrice: Double = 0.0,
    val remark: String = "",
    /** 下单批次号 */
    @SerialName("batch_no") val batchNo: Int = 0,
    /** 规格信息：{"text": ...} 对象或纯文本。 */
    @SerialName("flavor_info") val flavorInfo: JsonElement? = null,
)
