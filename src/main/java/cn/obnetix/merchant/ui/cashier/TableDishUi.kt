package cn.obnetix.merchant.ui.cashier

/** 桌台菜品行 UI 模型。 */
data class TableDishUi(
    val id: String,
    val orderId: String,
    val name: String,
    val unit: String,
    val quantity: Int,
    val unitPriceCents: Long,
    val totalPriceCents: Long,
    val flavorText: String,
    val batchNo: Int,
    /** DEAL 子项的父 itemId；非子项为 null。 */
    val parentItemId: String? = null,
    /** 是否 DEAL 子项。 */
    val isDealChild: Boolean = false,
)
