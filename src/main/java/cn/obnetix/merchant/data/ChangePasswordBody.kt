/*
 * Serializable body carrying the new password, written under the JSON key new_password.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordBody(
    @SerialName("new_password") val newPassword: String,
)
