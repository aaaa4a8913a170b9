/*
 * Supplies the current wall-clock time in milliseconds as a () -> Long.
 */
package cn.obnetix.merchant.ui.checkout

internal object CheckoutSheetClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
