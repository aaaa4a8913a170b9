package cn.obnetix.merchant.ui.cashier

/** 口味选项。priceAdjustCents 为价格调整（分）。 */
data class FlavorOptionUi(
    val id: String,
    val name: String,
    val priceAdjustCents: Long = 0L,
    val subgroup: String = "",
)
