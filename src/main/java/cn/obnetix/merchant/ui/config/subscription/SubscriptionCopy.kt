/*
 * Pairs the display text for a subscription status: a label and a hint.
 */
package cn.obnetix.merchant.ui.config.subscription

data class SubscriptionCopy(val statusLabel: String, val hint: String)
