/*
 * Turns order list records into row models for the order screen, deriving one status label and
 * tone from the raw status, the payment status and whether checkout was requested.
 * orderStatusDisplay is the single decision point, and both toRowUi and orderStatusText go through
 * it, so every caller shows the same text. Payment and refund states reuse the same pending and
 * success values.
 */
package cn.obnetix.merchant.ui.orders

import cn.obnetix.merchant.core.BeijingTime
import cn.obnetix.merchant.data.OrderListItemDto
import cn.obnetix.merchant.data.toCentsOrZero

const val ORDER_TYPE_QUEUE = "queue"
const val PAY_PENDING = "pending"
const val PAY_SUCCESS = "success"
const val REFUND_FAILED = "failed"
const val REFUND_PENDING = "pending"
const val REFUND_SUCCESS = "success"
const val STATUS_CANCELED = "canceled"
const val STATUS_CANCELLED = "cancelled"
const val STATUS_CLOSED = "closed"
const val STATUS_DINING = "dining"
const val STATUS_PAID = "paid"
const val STATUS_SETTLING = "settling"

fun orderStatusDisplay(
    status: String,
    payStatus: String,
    checkoutRequested: Boolean,
): OrderStatusDisplay =
    when {
        status == STATUS_CANCELLED || status == STATUS_CANCELED -> OrderStatusDisplay("已取消", OrderTone.Muted)
        status == STATUS_SETTLING -> OrderStatusDisplay("待结账", OrderTone.Pending)
        // Branch order matters here because cancellation is checked first. A dining order with
        // payment pending and checkout requested reads like a settling order: (dining, pending,
        // true) gives Pending, while (dining, success, true) falls through to Active.
        status == STATUS_DINING && payStatus == PAY_PENDING && checkoutRequested ->
            OrderStatusDisplay("待结账", OrderTone.Pending)
        status == STATUS_CLOSED && payStatus == PAY_SUCCESS -> OrderStatusDisplay("已完成", OrderTone.Done)
        status == STATUS_CLOSED -> OrderStatusDisplay("已关闭（未收款）", OrderTone.Muted)
        status == STATUS_DINING -> OrderStatusDisplay("就餐中", OrderTone.Active)
        status == STATUS_PAID -> OrderStatusDisplay("已支付", OrderTone.Done)
        else -> OrderStatusDisplay("未知", OrderTone.Muted)
    }

fun OrderListItemDto.toRowUi(): OrderRowUi {
    val display =
        orderStatusDisplay(
            status = status,
            payStatus = payStatus,
            checkoutRequested = !checkoutRequestedAt.isNullOrBlank(),
        )
    // A blank orderNo falls back to the last six characters of id, so "A1B2C3D4" shows as
    // "B2C3D4".
    return OrderRowUi(
        id = id,
        orderNo = orderNo.ifBlank { id.takeLast(6) },
        tableLabel = tableNumber.ifBlank { "—" },
        amountCents = totalAmount.toCentsOrZero(),
        status = status,
        statusText = display.text,
        tone = display.tone,
        refunded = refundStatus == REFUND_SUCCESS,
        discounted = discountAmount.toCentsOrZero() > 0,
        itemsCount = itemsCount,
        createdText = BeijingTime.displayIso(createdAt),
        checkoutRequestedText = checkoutRequestedAt?.let(BeijingTime::displayIso).orEmpty(),
        payStatus = payStatus,
        isGrouped = !groupId.isNullOrBlank(),
        isBanquet = !banquetEventId.isNullOrBlank(),
    )
}

fun orderStatusText(
    status: String,
    payStatus: String,
    checkoutRequested: Boolean,
): String = orderStatusDisplay(status, payStatus, checkoutRequested).text
