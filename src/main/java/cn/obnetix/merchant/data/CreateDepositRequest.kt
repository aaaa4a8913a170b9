/*
 * JSON request body for creating a deposit.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Opt-in for EncodeDefault, which writes note and amount_cents even when left at empty or zero.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CreateDepositRequest(
    val channel: String,
    @EncodeDefault val note: String = "",
    @EncodeDefault @SerialName("amount_cents") val amountCents: Long = 0,
)
