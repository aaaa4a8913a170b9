/*
 * Serializable payload that pairs shared-dish items with an idempotency key, written as
 * idempotency_key in JSON.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanquetSharedDishBody(
    val items: List<BanquetSharedDishItem>,
    @SerialName("idempotency_key") val idempotencyKey: String = "",
)
