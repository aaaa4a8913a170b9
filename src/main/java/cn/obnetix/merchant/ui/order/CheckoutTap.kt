package cn.obnetix.merchant.ui.order

/**
 * 结账按钮点击的分支：待下单（pending）非空时先弹「先下单再结账」确认；空才直接收款。
 */
enum class CheckoutTap { AskToConfirm, OpenNow }
