package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 下单时提交的商品项
 */
@Serializable
data class OrderItemInputDto(
    @SerialName("menu_item_id") val menuItemId: String,
    @SerialName("item_name") val itemName: String,
    @SerialName("quantity") val quantity: Int,
    @SerialName("unit_price") val unitPrice: Double,
    @SerialName("remark") val remark: String = "",
    @SerialName("flavor_info") val flavorInfo: Map<String, String> = emptyMap(),
    @SerialName("flavor_option_ids") val flavorOptionIds: List<String> = emptyList(),
    @SerialName("deal_type") val dealType: String? = null,
    @SerialName("deal_id") val dealId: String? = null,
    @SerialName("deal_child") val dealChild: Boolean = false,
)
