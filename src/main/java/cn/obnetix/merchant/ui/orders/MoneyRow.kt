package cn.obnetix.merchant.ui.orders

/** A labelled money line in the order's pricing breakdown. */
data class MoneyRow(
    val label: String,
    val cents: Long,
    val emphasize: Boolean = false,
)
