/*
 * Serializable refund request holding a numeric amount and a reason that incoming data may omit.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class RefundBody(
    val amount: Double,
    val reason: String = "",
)
