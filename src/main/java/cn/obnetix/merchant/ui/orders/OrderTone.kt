/*
 * Gives the visual category of an order status, independent of screen styling.
 */
package cn.obnetix.merchant.ui.orders

enum class OrderTone { Pending, Active, Done, Muted }
