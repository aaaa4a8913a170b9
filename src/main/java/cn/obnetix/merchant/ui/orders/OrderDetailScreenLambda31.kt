/*
 * Captures the session, a label, the order query, invoice and terminal repositories, an enabled
 * flag and seven callbacks, so a composable call on the order detail screen can be repeated
 * through invoke with a fresh Composer and Int. All captured values go unchanged to
 * orderDetailLambdaBody31.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.Composer
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TerminalRepository

/**
 * invoiceRepository is the only nullable capture and is passed on as is, so the body decides what
 * happens when it is null.
 */
internal class OrderDetailScreenLambda31(
    private val session: Session,
    private val label: String,
    private val orderQueryRepository: OrderQueryRepository,
    private val invoiceRepository: InvoiceRepository?,
    private val terminalRepository: TerminalRepository,
    private val enabled: Boolean,
    private val onAction0: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the captured values in declaration order, then the Composer and Int, and does
     * nothing else.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = orderDetailLambdaBody31(
        session,
        label,
        orderQueryRepository,
        invoiceRepository,
        terminalRepository,
        enabled,
        onAction0,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        onAction5,
        onSelect,
        changed,
        changed1,
        changed2,
        p1,
        p2,
    )
}
