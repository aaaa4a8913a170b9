/*
 * Serializable request body that carries only a zone id, under the serialized key zone_id.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BanquetMoveTableBody(@SerialName("zone_id") val zoneId: String)
