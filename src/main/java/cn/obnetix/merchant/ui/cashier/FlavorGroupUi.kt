package cn.obnetix.merchant.ui.cashier

/** 一个口味选择组。 */
data class FlavorGroupUi(
    val id: String,
    /** 显示名，如 "温度"。 */
    val name: String,
    /** 分类，默认为空。 */
    val category: String = "",
    /** 选择方式，默认 "single"。 */
    val selectType: String = "single",
    /** 固定选择数量，默认 0。 */
    val fixedCount: Int = 0,
    val options: List<FlavorOptionUi>,
)
