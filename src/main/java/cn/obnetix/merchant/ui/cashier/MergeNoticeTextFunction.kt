/*
 * Adapts the view model's merge notice builder into a (TransferResultDto) -> String value that can
 * be handed to code expecting a plain function.
 */
package cn.obnetix.merchant.ui.cashier

import cn.obnetix.merchant.data.TransferResultDto

// 合并提示文案：委托给 [CashierViewModel.mergeNoticeText]。
internal class MergeNoticeTextFunction(
    private val model: CashierViewModel,
) : (TransferResultDto) -> String {
    override fun invoke(transferResult: TransferResultDto): String =
        model.mergeNoticeText(transferResult)
}
