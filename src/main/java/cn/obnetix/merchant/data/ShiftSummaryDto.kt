package cn.obnetix.merchant.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 当前班次汇总（营收 + 分渠道） */
@Serializable
data class ShiftSummaryDto(
    val revenue: Double = 0.0,
    @SerialName("order_count") val orderCount: Long = 0,
    @SerialName("refund_amount") val refundAmount: Double = 0.0,
    @SerialName("refund_count") val refundCount: Long = 0,
    @SerialName("net_revenue") val netRevenue: Double = 0.0,
    val cash: Double = 0.0,
    val wechat: Double = 0.0,
    @SerialName("third_party") val thirdParty: Double = 0.0,
    /** 储值消费合计 */
    val balance: Double = 0.0,
    /** 其他支付 */
    val other: Double = 0.0,
    /** 已支付但缺失渠道的订单笔数 */
    @SerialName("missing_paid_count") val missingPaidCount: Long = 0,
    @SerialName("as_of") val asOf: String = "",
)
