/*
 * Decodes one shift record from snake_case JSON; every field has a default, and ended_at stays
 * null while the shift is open.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 班次记录；status 取值见 [ShiftInfo.STATUS_OPEN] / [ShiftInfo.STATUS_CLOSED]。 */
@Serializable
data class ShiftDto(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_name") val userName: String = "",
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("ended_at") val endedAt: String? = null,
    val status: String = "",
    @SerialName("closed_reason") val closedReason: String = "",
)
