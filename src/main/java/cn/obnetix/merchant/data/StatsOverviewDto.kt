/*
 * Deserializes the stats overview; absent fields decode to null and 0.
 */
package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatsOverviewDto(
    @SerialName("today_order_count") val todayOrderCount: Long? = null,
    @SerialName("order_count") val orderCount: Long = 0,
) {
    /**
     * Example: order_count 5 alone yields 5; with today_order_count 2 it yields 2.
     */
    val effectiveTodayOrderCount: Long
        get() = todayOrderCount ?: orderCount
}
