/*
 * Serializable request body that carries only a name, under the key name.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetNameBody(val name: String)
