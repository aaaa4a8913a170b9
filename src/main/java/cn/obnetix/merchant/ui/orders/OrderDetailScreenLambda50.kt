/*
 * Keeps an OrderDetailUi, an OrderAction, eight callbacks, a selection handler taking any value
 * and an enabled flag. It replays them into orderDetailLambdaBody50 each time invoke receives a
 * Composer and an Int.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.Composer

internal class OrderDetailScreenLambda50(
    private val orderDetailUi: OrderDetailUi,
    private val orderAction: OrderAction,
    private val onAction0: () -> Unit,
    private val onAction1: () -> Unit,
    private val onAction2: () -> Unit,
    private val onAction3: () -> Unit,
    private val onAction4: () -> Unit,
    private val onAction5: () -> Unit,
    private val onAction6: () -> Unit,
    private val onAction7: () -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val enabled: Boolean,
    private val changed: Int,
    private val changed1: Int,
    private val changed2: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Here enabled comes after the callbacks, so the argument order follows this class's own field
     * order; the three changed values pass through untouched ahead of the Composer and Int.
     */
    override fun invoke(p1: Composer, p2: Int): Unit = orderDetailLambdaBody50(
        orderDetailUi,
        orderAction,
        onAction0,
        onAction1,
        onAction2,
        onAction3,
        onAction4,
        onAction5,
        onAction6,
        onAction7,
        onSelect,
        enabled,
        changed,
        changed1,
        changed2,
        p1,
        p2,
    )
}
