/*
 * Wraps one member id as a JSON object keyed member_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanquetFinalMemberBody(
    @SerialName("member_id") val memberId: String,
)
