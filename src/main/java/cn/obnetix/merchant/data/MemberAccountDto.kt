/*
 * Holds a member's stored-value balances in cents, decoded from snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Amounts are Long cents defaulting to zero; availableCents is read as sent, not derived here from
 * the others.
 */
@Serializable
data class MemberAccountDto(
    @SerialName("principal_cents") val principalCents: Long = 0L,
    @SerialName("bonus_cents") val bonusCents: Long = 0L,
    @SerialName("frozen_cents") val frozenCents: Long = 0L,
    @SerialName("available_cents") val availableCents: Long = 0L,
)
