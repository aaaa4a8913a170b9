package cn.obnetix.merchant.ui.orders

/** 将退款状态映射为中文显示文本。 */
fun refundStatusText(status: String): String = when (status) {
    "pending" -> "退款处理中"
    "success" -> "已退款"
    "failed" -> "退款失败"
    else -> status.ifBlank { "未知状态" }
}
