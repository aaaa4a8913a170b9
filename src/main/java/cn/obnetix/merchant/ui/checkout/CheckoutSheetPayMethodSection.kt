/*
 * Builds the payment-channel part of the checkout sheet as a ColumnScope content block: a channel
 * selector, a divider, then a body chosen by state.payMethod. Each body gets only the callbacks it
 * needs. onRefresh goes only to the QR body, and the four cash callbacks go only to the cash body.
 */
package cn.obnetix.merchant.ui.checkout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.theme.dividerColor

/** 收款渠道区：顶部渠道 Tab + 分隔线 + 对应渠道正文。 */
internal fun checkoutSheetPayMethodSection(
    state: CheckoutUiState,
    onPayMethodChange: (CheckoutPayMethod) -> Unit,
    onRefresh: () -> Unit,
    onCashDigit: (Char) -> Unit,
    onCashBackspace: () -> Unit,
    onCashClear: () -> Unit,
    onCashAmount: (Long) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        verticalArrangement   = Arrangement.spacedBy(10.dp),
        horizontalAlignment   = Alignment.Start,
    ) {
        PaymentMethods(state, onPayMethodChange)
        HorizontalDivider(color = dividerColor)
        when (state.payMethod) {
            CheckoutPayMethod.QRCODE -> QrSection(state, onRefresh)
            CheckoutPayMethod.CASH   -> CashSection(
                state, onCashDigit, onCashBackspace, onCashClear, onCashAmount,
            )
            // For MEMBER only a hint is drawn, and none of the callbacks are passed to it.
            CheckoutPayMethod.MEMBER -> MemberMethodHint()
        }
    }
}
