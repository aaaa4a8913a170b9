/*
 * Subscription states with their Chinese display labels; the companion constant sets the warning
 * window used when the state is derived from expiry.
 */
package cn.obnetix.merchant.data

/** UI state of a subscription.
 *  EXPIRING = in the warning window (<= [EXPIRY_SOON_DAYS] days left); EXPIRED = past the expiry date;
 *  NONE = no valid subscription.
 */
enum class SubscriptionState(val label: String) {
    ACTIVE("正常"),
    EXPIRING("即将到期"),
    EXPIRED("已到期"),
    NONE("未查到有效订阅"),
    ;

    companion object {
        /** "About to expire" warning window — days remaining at or below this show the EXPIRING state. */
        const val EXPIRY_SOON_DAYS = 7L
    }
}
