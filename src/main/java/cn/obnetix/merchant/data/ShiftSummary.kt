/*
 * Holds shift totals in cents alongside counts; every field defaults to zero or empty.
 */
package cn.obnetix.merchant.data

/**
 * The cents fields are filled by toShiftSummary.
 */
data class ShiftSummary(
    val revenueCents: Long = 0,
    val orderCount: Long = 0,
    val refundCents: Long = 0,
    val refundCount: Long = 0,
    val netRevenueCents: Long = 0,
    val cashCents: Long = 0,
    val wechatCents: Long = 0,
    val thirdPartyCents: Long = 0,
    val balanceCents: Long = 0,
    val otherCents: Long = 0,
    val missingPaidCount: Long = 0,
    val asOf: String = "",
)
