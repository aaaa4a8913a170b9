/*
 * Decodes the banquet edition subscription inside banquet/status; every field has a default, so
 * an absent object reads as not subscribed.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 宴席版订阅：是否开通、是否过期、到期时间。 */
@Serializable
data class BanquetSubDto(
    val subscribed: Boolean = false,
    val expired: Boolean = false,
    @SerialName("end_at") val endAt: String? = null,
)
