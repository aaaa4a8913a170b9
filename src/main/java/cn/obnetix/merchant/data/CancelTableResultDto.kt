/*
 * Serializable result holding one closed flag, which is false when the input omits it.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class CancelTableResultDto(
    val closed: Boolean = false,
)
