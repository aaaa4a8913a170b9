/*
 * Serializable request body that creates a banquet hall from only its name.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateBanquetHallBody(
    val name: String,
)
