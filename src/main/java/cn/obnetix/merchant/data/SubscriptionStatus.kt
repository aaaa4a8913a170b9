/*
 * Holds plan, expiry, state and optional seat usage; defaults describe an expired subscription.
 */
package cn.obnetix.merchant.data

data class SubscriptionStatus(
    val planName: String = "",
    val expiryDate: String = "",
    val state: SubscriptionState = SubscriptionState.EXPIRED,
    val seats: SeatUsage? = null,
)
