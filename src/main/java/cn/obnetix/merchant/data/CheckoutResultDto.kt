package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 收款结果。[queueTicket] 为另一份打印结果，与 [print] 并存。 */
@Serializable
data class CheckoutResultDto(
    val paid: Boolean = false,
    val closed: Boolean = false,
    val print: PrintResultDto? = null,
    @SerialName("queue_ticket") val queueTicket: PrintResultDto? = null,
    @SerialName("balance_used_cents") val balanceUsedCents: Long = 0,
    @SerialName("already_paid") val alreadyPaid: Boolean = false,
)
