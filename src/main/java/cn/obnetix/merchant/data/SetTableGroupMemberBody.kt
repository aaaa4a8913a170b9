/*
 * Serializable request body that sends one member id as member_id, empty by default.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SetTableGroupMemberBody(
    @SerialName("member_id") val memberId: String = "",
)
