/*
 * Holds one prepared order row and works out which print actions that row allows.
 */
package cn.obnetix.merchant.ui.orders

data class OrderRowUi(
    val id: String,
    val orderNo: String,
    val tableLabel: String,
    val amountCents: Long,
    val status: String,
    val statusText: String,
    val tone: OrderTone,
    val refunded: Boolean,
    val discounted: Boolean,
    val itemsCount: Int,
    val createdText: String,
    val checkoutRequestedText: String,
    val payStatus: String,
    val isGrouped: Boolean = false,
    val isBanquet: Boolean = false,
) {
    private val cancelled: Boolean get() = status == STATUS_CANCELLED || status == STATUS_CANCELED
    /**
     * The merchant receipt needs a successful payment, and the customer receipt needs at least one
     * item. Both are refused for either cancelled spelling.
     */
    val canPrintReceipt: Boolean get() = payStatus == PAY_SUCCESS && !cancelled
    val canPrintCustomerReceipt: Boolean get() = !cancelled && itemsCount > 0
}
