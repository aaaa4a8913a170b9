/*
 * Serializable body with device key, model and app version; two fields use snake_case JSON keys.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterTerminalBody(
    @SerialName("device_key") val deviceKey: String,
    val model: String,
    @SerialName("app_version") val appVersion: String
)
