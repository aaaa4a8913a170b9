/*
 * Serializable login payload pairing an auth token with its user record.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginData(val token: String, val user: UserDto)
