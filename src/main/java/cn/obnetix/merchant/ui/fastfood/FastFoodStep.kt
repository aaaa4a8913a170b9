/*
 * Names the three stages of the fast-food ordering flow.
 */
package cn.obnetix.merchant.ui.fastfood

enum class FastFoodStep {
    Menu,
    Checkout,
    Done,
}
