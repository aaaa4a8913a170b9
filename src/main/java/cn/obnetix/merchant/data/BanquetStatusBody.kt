/*
 * Serializable body with one status string that has no default and so must always be set.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetStatusBody(val status: String)
