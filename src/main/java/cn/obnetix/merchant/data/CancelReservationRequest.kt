/*
 * Serializable request body holding a reason and a deposit_action value.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes both fields even when empty, which needs this experimental opt-in.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CancelReservationRequest(
    @EncodeDefault val reason: String = "",
    @EncodeDefault @SerialName("deposit_action") val depositAction: String = "",
)
