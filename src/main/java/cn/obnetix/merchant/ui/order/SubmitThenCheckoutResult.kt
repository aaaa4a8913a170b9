/*
 * Lists the states of the submit-then-checkout flow: idle, waiting, aborted, or opening checkout.
 */
package cn.obnetix.merchant.ui.order

/** 加菜后立即收银。 */
enum class SubmitThenCheckoutResult {
  Idle,
  Waiting,
  Abort,
  OpenCheckout,
}
