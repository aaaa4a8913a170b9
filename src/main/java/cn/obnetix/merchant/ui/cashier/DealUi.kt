package cn.obnetix.merchant.ui.cashier

/** 单个套餐。priceCents 单位为分。 */
data class DealUi(
    val id: String,
    val name: String,
    val priceCents: Long,
    val isCustom: Boolean,
    /** 套餐包含的单品。 */
    val contents: List<DealItemUi> = emptyList(),
) {
    /** 包含项的可读摘要，例如 "可乐×1、薯条×1"。 */
    val contentsText: String
        get() = contents.joinToString("、") { "${it.name}×${it.quantity}" }
}
