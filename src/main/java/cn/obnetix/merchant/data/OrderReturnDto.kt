/*
 * Decodes one returned dish line inside a return batch; absent keys decode to empty text or 0.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 退菜明细行。 */
@Serializable
data class OrderReturnDto(
    @SerialName("item_name") val itemName: String = "",
    val quantity: Int = 0,
    val unit: String = "",
)
