/*
 * Serializable acknowledgment whose ok flag defaults to true when the field is absent.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class OkDto(val ok: Boolean = true)
