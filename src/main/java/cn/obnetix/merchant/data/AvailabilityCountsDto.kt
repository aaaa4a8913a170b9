/*
 * Holds counts per availability state decoded from JSON, each defaulting to zero when missing.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class AvailabilityCountsDto(
    val free: Int = 0,
    val held: Int = 0,
    val confirmed: Int = 0,
    val occupied: Int = 0,
    val locked: Int = 0,
)
