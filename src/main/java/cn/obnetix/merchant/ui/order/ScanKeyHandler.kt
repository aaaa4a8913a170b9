/*
 * Serves as a key-event callback that passes each KeyEvent to handleScannerKey together with a
 * shared ScannerBuffer. When an auth code comes back through the callback, it is handed to
 * submitScan along with the checkout context captured at construction. Every input is a fixed val,
 * so a new instance is needed whenever scanInFlight or the amounts change.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

import cn.obnetix.merchant.data.GroupCheckoutBody
import cn.obnetix.merchant.ui.checkout.ScannerBuffer
import cn.obnetix.merchant.ui.checkout.handleScannerKey

/** 把输入事件转发给 [handleScannerKey] 的闭包（捕获收银所需上下文）。 */
internal class ScanKeyHandler(
    private val scannerBuffer: ScannerBuffer,
    private val scanInFlight: Boolean,
    private val onScanPay: (GroupCheckoutBody, String) -> Unit,
    private val c: Long,
    private val deposit: Long,
    private val payable: Long,
    private val idempotencyKey: String,
    private val payMethod: MutableState<String>,
    private val scanNotice: MutableState<String?>,
    private val reason: MutableState<String>,
    private val applyDeposit: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // The clock is read again on every event, true is always passed, and the returned Boolean
        // is forwarded unchanged.
        return handleScannerKey(
            keyEvent,
            scannerBuffer,
            true,
            { authCode ->
                submitScan(
                    scanInFlight, onScanPay, c, deposit, payable, idempotencyKey,
                    payMethod, scanNotice, reason, applyDeposit, authCode,
                )
            },
            System.currentTimeMillis(),
        )
    }
}

/**
 * 收到付款码（扫码枪或摄像头）：切到扫码收款，按对话框上的折让、订金与应收 [payable] 拼出结账请求，连同付款码交给
 * [onScanPay]；一笔扫码收款未返回前不再提交。
 */
internal fun submitScan(
    scanInFlight: Boolean,
    onScanPay: (GroupCheckoutBody, String) -> Unit,
    c: Long,
    deposit: Long,
    payable: Long,
    idempotencyKey: String,
    payMethod: MutableState<String>,
    scanNotice: MutableState<String?>,
    reason: MutableState<String>,
    applyDeposit: MutableState<Boolean>,
    authCode: String,
) {
    if (scanInFlight) return
    payMethod.value = "扫码"
    scanNotice.value = "正在收款…"
    onScanPay(groupCheckoutBody("wechat", c, reason, applyDeposit, deposit, payable, idempotencyKey), authCode)
}

/** 整组结账请求（现金与扫码共用）：折让带原因，订金只在勾选且可抵时抵扣。 */
internal fun groupCheckoutBody(
    payType: String,
    c: Long,
    reason: MutableState<String>,
    applyDeposit: MutableState<Boolean>,
    deposit: Long,
    payable: Long,
    idempotencyKey: String,
) = GroupCheckoutBody(
    payType = payType,
    concessionCents = c,
    concessionReason = if (c > 0) reason.value else "",
    applyDeposit = applyDeposit.value && deposit > 0,
    expectedDepositCents = deposit,
    expectedTotalCents = payable,
    idempotencyKey = idempotencyKey,
)
