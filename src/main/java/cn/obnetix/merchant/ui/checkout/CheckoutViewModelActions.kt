/*
 * Extension helpers on CheckoutViewModel send checkout and scan-pay requests through its orders
 * repository for its orderId. They also apply the outcome of discount writes to the view model's
 * state flow.
 */
package cn.obnetix.merchant.ui.checkout

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.CheckoutBody
import cn.obnetix.merchant.data.CheckoutResultDto
import cn.obnetix.merchant.data.ScanPayResultDto
import kotlinx.coroutines.flow.update

/**
 * A null terminalId is sent as an empty string and replaces any terminalId the body already held.
 */
internal suspend fun CheckoutViewModel.submitCheckoutResult(
    terminalId: String?,
    checkoutBody: CheckoutBody
): ApiResult<CheckoutResultDto> = orders.checkout(
    orderId = orderId,
    body = checkoutBody.copy(terminalId = terminalId.orEmpty())
)

internal suspend fun CheckoutViewModel.submitScanResult(
    terminalId: String,
    authCode: String,
    printReceipt: Boolean,
    printQueueTicket: Boolean,
    expectedTotalCents: Long,
    roundMode: String
): ApiResult<ScanPayResultDto> = orders.scanPay(
    orderId = orderId,
    authCode = authCode,
    printReceipt = printReceipt,
    printQueueTicket = printQueueTicket,
    expectedTotalCents = expectedTotalCents,
    terminalId = terminalId,
    roundMode = roundMode
)

/**
 * Runs the write. On success it reloads detail and then clears discountBusy. On any other result
 * it clears discountBusy and stores the mapped error. A dead session goes to handleSessionLost and
 * returns without updating state.
 */
internal suspend fun CheckoutViewModel.writeDiscount(block: suspend () -> ApiResult<*>) {
    val result = block()
    if (isSessionDead(result)) {
        handleSessionLost()
        return
    }
    when (result) {
        is ApiResult.Ok -> {
            loadDetail()
            _state.update { it.copy(discountBusy = false) }
        }
        else -> _state.update { it.copy(discountBusy = false, error = ErrorMapper.messageOf(result)) }
    }
}
