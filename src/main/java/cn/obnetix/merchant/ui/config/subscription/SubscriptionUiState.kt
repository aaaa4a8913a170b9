/*
 * Subscription screen state: plan text and expiry default to empty, seats and status to null, and
 * loading starts true.
 */
package cn.obnetix.merchant.ui.config.subscription

import cn.obnetix.merchant.data.SeatUsage
import cn.obnetix.merchant.data.SubscriptionState

data class SubscriptionUiState(
    val planName: String = "",
    val expiresAt: String = "",
    val seats: SeatUsage? = null,
    val state: SubscriptionState? = null,
    val loading: Boolean = true,
    val error: String? = null,
)
