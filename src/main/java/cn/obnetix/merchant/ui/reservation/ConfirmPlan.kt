/*
 * Carries a reservation's date, session, headcount, table set and cent deposit.
 */
package cn.obnetix.merchant.ui.reservation

data class ConfirmPlan(
    val reserveDate: String,
    val mealSession: String,
    val headcount: Int,
    val tableIds: Set<String>,
    val depositCents: Long,
)
