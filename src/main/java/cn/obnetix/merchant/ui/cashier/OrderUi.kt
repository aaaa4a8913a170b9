package cn.obnetix.merchant.ui.cashier

/** 订单 UI 模型。 */
data class OrderUi(
    val id: String,
    val orderNo: String,
    /** 宴会活动 id；非宴会单为 null。 */
    val banquetEventId: String? = null,
    val status: String,
    val payStatus: String,
    val totalAmountCents: Long,
    val lines: List<OrderLineUi>,
)
