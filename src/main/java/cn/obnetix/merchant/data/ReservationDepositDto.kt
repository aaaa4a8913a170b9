/*
 * Holds a reservation deposit record decoded from JSON by kotlinx.serialization, with snake_case
 * keys mapped onto the properties. Every property has a default, so missing keys decode as empty
 * strings, zero cents or null timestamps.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 预约定金 DTO。
 *
 * status 取值见 STATUS_*，channel 取值见 CHANNEL_*。
 */
@Serializable
data class ReservationDepositDto(
    val id: String = "",
    @SerialName("out_trade_no") val outTradeNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    val channel: String = "",
    val status: String = "",
    @SerialName("refunded_cents") val refundedCents: Long = 0,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("refunded_at") val refundedAt: String? = null,
    val note: String = "",
    @SerialName("created_at") val createdAt: String = "",
) {
    /**
     * Status and channel are plain strings rather than enums, so an unlisted value still decodes
     * and simply matches none of these constants.
     */
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_PAID = "paid"
        const val STATUS_REFUNDED = "refunded"
        const val STATUS_FORFEITED = "forfeited"
        const val STATUS_CANCELLED = "cancelled"

        /**
         * Channel constants are compared against the channel property.
         */
        const val CHANNEL_NATIVE = "native"
        const val CHANNEL_JSAPI = "jsapi"
        const val CHANNEL_OFFLINE = "offline"
    }
}
