/*
 * Decodes a JSON customer_user_id field into customerUserId, leaving it null when absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AttachMemberResultDto(
    @SerialName("customer_user_id") val customerUserId: String? = null,
)
