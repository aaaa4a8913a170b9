/*
 * Lists the payment methods the checkout screen can choose between.
 */
package cn.obnetix.merchant.ui.checkout

enum class CheckoutPayMethod { QRCODE, CASH, MEMBER }
