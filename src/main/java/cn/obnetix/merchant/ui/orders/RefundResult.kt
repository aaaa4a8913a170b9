package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.data.RefundDto

/** 发起退款后的结果。 */
sealed interface RefundResult {
    /** 退款成功。 */
    data class Success(val refund: RefundDto) : RefundResult

    /** 退款已受理，处理中。 */
    data class Processing(val refund: RefundDto) : RefundResult

    /** 退款失败。 */
    data class Failed(val message: String) : RefundResult
}
