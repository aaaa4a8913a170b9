/*
 * Lists the operator actions on an order; each pairs a display label with a success notice, which
 * doneNotice selects through an exhaustive when over the constants.
 */
package cn.obnetix.merchant.ui.orders

/** Operator actions available on an order. */
enum class OrderAction(val label: String) {
    ReprintKitchen("补打厨房票"),
    ReprintReceipt("补打结账票"),
    ReprintQueueTicket("补打号票"),
    PrintReturnSlip("补打退菜单"),
    Return("退菜"),
    Discount("折扣"),
    RemoveDiscount("撤折扣"),
    Close("关单");

    /** Confirmation message once the action succeeds. */
    val doneNotice: String
        get() = when (this) {
            // With no else branch, any newly added constant must get a notice here before the code
            // compiles.
            ReprintKitchen -> "厨房票已发送"
            ReprintReceipt -> "结账票已发送"
            ReprintQueueTicket -> "号票已发送"
            PrintReturnSlip -> "退菜单已发送"
            Return -> "退菜成功"
            Discount -> "折扣已更新"
            RemoveDiscount -> "已撤销折扣"
            Close -> "订单已关闭"
        }
}
