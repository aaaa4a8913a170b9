/*
 * Callback that launches printDetailBill in the given scope, so the print request runs without
 * blocking the click handler.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintDetailBillAction(
    private val scope: CoroutineScope,
    private val repository: BanquetHallRepository,
    private val h: BanquetHistoryDto,
    private val noticeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Each call starts a separate job, so repeated taps send repeated print requests.
        scope.launch {
            printDetailBill(repository, h, noticeState)
        }
    }
}
