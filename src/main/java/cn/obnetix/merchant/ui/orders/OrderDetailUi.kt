/*
 * Holds one order's display data as a flat immutable record and works out which actions the order
 * screen may offer. Every permission flag reads the string status and payStatus fields, several
 * through the private unpaidAndOpen check. The flags recompute on each access and change only when
 * a new copy is built.
 */
package cn.obnetix.merchant.ui.orders

data class OrderDetailUi(
    val id: String,
    val orderNo: String,
    val inOpenGroup: Boolean = false,
    val isBanquet: Boolean = false,
    val isGrouped: Boolean = false,
    val tableLabel: String,
    val orderType: String,
    val queueNumber: String,
    val status: String,
    val statusText: String,
    val tone: OrderTone,
    val payStatus: String,
    val payTypeText: String,
    val payTimeText: String,
    val totalCents: Long,
    val roundOffCents: Long,
    val payableCents: Long,
    val discountCents: Long,
    val discountName: String,
    val discountRateText: String,
    val discountOperatorName: String,
    val couponCents: Long,
    val couponName: String,
    val pointsCents: Long,
    val paidCents: Long,
    val wechatPaidCents: Long,
    val balancePaidCents: Long,
    val hasCashLeg: Boolean,
    val refundedCents: Long,
    val refundableCents: Long,
    val refundStatus: String,
    val refundReason: String,
    val createdText: String,
    val closedText: String,
    val items: List<OrderItemUi>,
    val returns: List<OrderReturnBatchUi>,
) {
    val isQueue: Boolean
        get() = orderType == "queue"

    /**
     * Kitchen reprint is blocked only for cancellation, and both spellings "cancelled" and
     * "canceled" count.
     */
    val canReprintKitchen: Boolean
        get() = status != "cancelled" && status != "canceled"

    /**
     * A cancelled order gets no receipt reprint even if payStatus is "success".
     */
    val canReprintReceipt: Boolean
        get() = payStatus == "success" && status != "cancelled" && status != "canceled"

    /** 队列单打印取票小票（仅付款成功后） */
    val canReprintQueueTicket: Boolean
        get() = isQueue && payStatus == "success" && queueNumber.isNotBlank()

    /**
     * Returns share the unpaid-and-open rule with checkout but ignore the group and banquet flags.
     */
    val canReturn: Boolean
        get() = unpaidAndOpen

    /**
     * Any WeChat payment blocks a discount, so wechatPaidCents of 1 is enough.
     */
    val canDiscount: Boolean
        get() = unpaidAndOpen && wechatPaidCents == 0L

    /** 主动关单：拦非空团、宴会和已有微信付款的单。 */
    val canClose: Boolean
        get() = status != "closed" && wechatPaidCents == 0L && !inOpenGroup && !isBanquet

    /**
     * With hasCashLeg true and refundableCents 500 this is false, and refundBlockedHint below
     * gives the reason.
     */
    val canRefund: Boolean
        get() = payStatus == "success" && refundStatus != "pending" && refundableCents > 0L && !hasCashLeg

    /**
     * Checks neither refundStatus nor "pending", so the hint can appear while a refund is already
     * pending.
     */
    val refundBlockedHint: String?
        get() = if (hasCashLeg && payStatus == "success" && refundableCents > 0L) {
            "含现金收款，请线下退款"
        } else {
            null
        }

    /**
     * Filters on every access and returns an empty list when no item is returnable.
     */
    val returnableItems: List<OrderItemUi>
        get() = items.filter { it.returnable }

    /** 结账：未付 + dining/settling，且非团/宴会单。 */
    val canCheckout: Boolean
        get() = unpaidAndOpen && !inOpenGroup && !isBanquet

    /** 未付款且仍在就餐或结算中。 */
    private val unpaidAndOpen: Boolean
        get() = (status == "dining" || status == "settling") && payStatus == "pending"
}
