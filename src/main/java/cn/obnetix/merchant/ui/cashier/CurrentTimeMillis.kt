/*
 * Exposes System.currentTimeMillis as a plain () -> Long function value.
 */
package cn.obnetix.merchant.ui.cashier

// 以函数对象形式提供当前系统时间（毫秒）。
internal object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
