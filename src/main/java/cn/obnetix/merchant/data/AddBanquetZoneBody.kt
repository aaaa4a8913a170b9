/*
 * Serializable request body carrying a zone name and a sort value that defaults to 0.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class AddBanquetZoneBody(
    val name: String,
    val sort: Int = 0,
)
