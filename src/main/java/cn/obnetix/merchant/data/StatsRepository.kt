/*
 * Narrows the merchant stats overview call to today's order count, returning any non-Ok result as
 * the same object rather than rewrapping it.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult

class StatsRepository(
    private val merchant: MerchantRepository,
) {
    /** Merchant's order count for today, taken from the stats overview. Failures pass through unchanged. */
    suspend fun todayOrderCount(): ApiResult<Long> = when (val r = merchant.statsOverview()) {
        is ApiResult.Ok -> ApiResult.Ok(r.value.effectiveTodayOrderCount)
        is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> r
    }
}
