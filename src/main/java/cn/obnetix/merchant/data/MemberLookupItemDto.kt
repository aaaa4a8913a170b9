/*
 * Holds one member row decoded from JSON, mapping snake_case keys onto properties.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only member_id must be present; any other missing key decodes to an empty string or zero.
 */
@Serializable
data class MemberLookupItemDto(
    @SerialName("member_id") val memberId: String,
    val name: String = "",
    @SerialName("phone_masked") val phoneMasked: String = "",
    @SerialName("level_rank") val levelRank: Int = 0,
    @SerialName("level_name") val levelName: String = "",
    @SerialName("available_cents") val availableCents: Long = 0,
)
