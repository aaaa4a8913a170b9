/*
 * Names six deposit states as compile-time string constants rather than enum entries.
 */
package cn.obnetix.merchant.data

object DepositStatus {
    const val NONE = "none"
    const val PAID = "paid"
    const val PENDING = "pending"
    const val CANCELLED = "cancelled"
    const val REFUNDED = "refunded"
    const val FORFEITED = "forfeited"
}
