/*
 * Holds editable booking form fields with defaults, and derives the dish subtotal from the
 * selected dish list.
 */
package cn.obnetix.merchant.ui.reservation

import cn.obnetix.merchant.data.ReservationDishInput

/**
 * 创建预约草稿。
 */
data class ReservationDraft(
    val date: String = "",
    val session: String = "lunch",
    val contactName: String = "",
    val contactPhone: String = "",
    val arrivalTime: String = "18:00",
    val headcount: Int = 8,
    val tableIds: Set<String> = emptySet(),
    val dishes: List<ReservationDishInput> = emptyList(),
    val depositText: String = "0",
    val note: String = "",
    val tablePreference: String = "",
    val memberId: String? = null,
) {
    /**
     * Recomputed on every read: price 1500 × qty 2 plus 800 × qty 1 gives 3800 cents.
     */
    val dishTotalCents: Long get() = dishes.sumOf { it.priceCents * it.qty }
    val hasDishes: Boolean get() = dishes.isNotEmpty()
}
