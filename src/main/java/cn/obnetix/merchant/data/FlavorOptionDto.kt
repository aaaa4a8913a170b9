/*
 * Serializable option that belongs to a flavor group, where only id is required.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FlavorOptionDto(
    val id: String,
    val name: String = "",
    @SerialName("price_adjust") val priceAdjust: Double = 0.0,
    val subgroup: String = "",
)
