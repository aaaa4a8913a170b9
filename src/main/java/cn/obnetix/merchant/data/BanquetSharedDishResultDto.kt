/*
 * Holds a serializable table count, which defaults to zero when the field is missing.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class BanquetSharedDishResultDto(
    val tables: Int = 0,
)
