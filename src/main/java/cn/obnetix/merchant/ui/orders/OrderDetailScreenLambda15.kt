/*
 * Holds every value one composable call on the order detail screen needs, so the call can be made
 * again later as a Function2 of Composer and Int. The stored values are the order and invoice
 * states, a modifier, an enabled flag, eighteen no-argument callbacks and four callbacks taking a
 * scheme, a string or a pair of nullable strings. Nothing is computed here: invoke passes the
 * stored values, in constructor order, to orderDetailLambdaBody15, followed by the Composer and
 * Int it receives.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.obnetix.merchant.ui.invoice.InvoiceSectionUiState

/**
 * The four changed integers are kept as given and never altered, so every invocation forwards the
 * values captured at construction; only the Composer and the second Int differ from call to call.
 */
internal class OrderDetailScreenLambda15(
    private val state: OrderDetailUiState,
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val onAction0: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onSelect0: (Scheme) -> Unit,
    private val onSubmit: (String?, String?) -> Unit,
    private val onAction7: () -> Unit,
    private val onSelect1: (String) -> Unit,
    private val onAction8: () -> Unit,
    private val onAction9: () -> Unit,
    private val onAction10: () -> Unit,
    private val onSelect2: (String) -> Unit,
    private val invoiceState: InvoiceSectionUiState,
    private val onAction11: () -> Unit,
    private val onAction12: () -> Unit,
    private val onAction13: () -> Unit,
    private val onAction14: () -> Unit,
    private val onAction15: () -> Unit,
    private val onAction16: () -> Unit,
    private val onAction17: () -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
    private val changed3: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The argument order must match orderDetailLambdaBody15 exactly. Many neighbouring parameters
     * share a type, such as the no-argument callbacks or onSelect1 and onSelect2, so a swap would
     * still compile but wire a control to the wrong action.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = orderDetailLambdaBody15(
        state,
        modifier,
        enabled,
        onAction0,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        onAction5,
        onAction6,
        onSelect0,
        onSubmit,
        onAction7,
        onSelect1,
        onAction8,
        onAction9,
        onAction10,
        onSelect2,
        invoiceState,
        onAction11,
        onAction12,
        onAction13,
        onAction14,
        onAction15,
        onAction16,
        onAction17,
        changed,
        changed1,
        changed2,
        changed3,
        p1,
        p2,
    )
}
