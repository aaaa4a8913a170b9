/*
 * Serializable request body carrying the new headcount of one banquet table.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetTableHeadcountBody(
    val headcount: Int,
)
