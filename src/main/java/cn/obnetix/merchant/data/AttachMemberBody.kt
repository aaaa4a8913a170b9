/*
 * Request body that sends one member id as the JSON field member_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachMemberBody(
    @SerialName("member_id") val memberId: String,
)
