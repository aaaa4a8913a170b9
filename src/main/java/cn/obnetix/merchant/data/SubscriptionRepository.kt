/*
 * Fetches the merchant's subscription and converts it into the display model, dating the
 * conversion with the injected today supplier.
 */
package cn.obnetix.merchant.data

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.BeijingTime
import java.time.LocalDate

/**
 * today is invoked on every status() call, so a long-lived instance uses the current date and a
 * caller may pass a fixed one.
 */
class SubscriptionRepository(
    private val merchant: MerchantRepository,
    private val today: () -> LocalDate = { BeijingTime.today() },
) {
    /** Fetch + normalize the merchant's subscription. Errors pass through unchanged; a successful
     *  response is mapped via [toSubscriptionStatus]. */
    suspend fun status(): ApiResult<SubscriptionStatus> =
        when (val r = merchant.subscriptionStatus()) {
            is ApiResult.Ok -> ApiResult.Ok(r.value.toSubscriptionStatus(today()))
            is ApiResult.ApiError, is ApiResult.Network, is ApiResult.Parse -> r
        }
}
