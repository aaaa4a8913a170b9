/*
 * Rounding modes, each pairing a wire string with a display label.
 */
package cn.obnetix.merchant.ui.checkout

enum class CheckoutRoundMode(val wire: String, val label: String) {
    NONE("none", "不抹"),
    YUAN("yuan", "抹到元"),
    TEN("ten", "抹到十元")
}
