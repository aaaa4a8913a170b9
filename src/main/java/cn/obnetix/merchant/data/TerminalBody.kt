/*
 * Serializable holder for one terminal id, encoded under the JSON key terminal_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TerminalBody(
    @SerialName("terminal_id") val terminalId: String,
)
