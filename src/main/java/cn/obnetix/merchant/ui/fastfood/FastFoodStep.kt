/*
 * Names the three stages of the fast-food ordering flow.
 */
package cn.obnetix.merchant.ui.fastfood

internal enum class FastFoodStep {
    Menu,
    Checkout,
    Done,
}
