/*
 * Holds a scan-to-pay response; every field has a default, so keys missing from the JSON still
 * decode.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON uses snake_case keys; print and queueTicket stay null when absent.
 */
@Serializable
data class ScanPayResultDto(
    @SerialName("pay_status") val payStatus: String = "",
    val status: String = "",
    val print: PrintResultDto? = null,
    @SerialName("queue_ticket") val queueTicket: PrintResultDto? = null,
    val paid: Boolean = false,
    @SerialName("wechat_amount_cents") val wechatAmountCents: Long = 0L,
)
