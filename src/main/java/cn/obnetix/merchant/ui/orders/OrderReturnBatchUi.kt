/*
 * Holds one return batch's display fields, its total in cents and its line texts.
 */
package cn.obnetix.merchant.ui.orders

data class OrderReturnBatchUi(
    val returnNo: String,
    val reason: String,
    val operatorName: String,
    val totalCents: Long,
    val createdText: String,
    val lines: List<String>,
)
