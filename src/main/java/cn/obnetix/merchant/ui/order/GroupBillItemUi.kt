/*
 * One display row of a group bill: title, detail line and amount in cents.
 */
package cn.obnetix.merchant.ui.order

data class GroupBillItemUi(
    val title: String,
    val meta: String,
    val amountCents: Long,
)
