/*
 * Serializable body with one required sold-out flag, encoded under the JSON key sold_out.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateMenuItemSoldOutBody(
    @SerialName("sold_out") val soldOut: Boolean,
)
