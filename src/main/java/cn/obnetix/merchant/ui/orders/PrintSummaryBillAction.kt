/*
 * Callback that launches printSummaryBill in the given coroutine scope, so the click handler
 * returns at once while the request runs.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintSummaryBillAction(
    private val scope: CoroutineScope,
    private val repository: BanquetHallRepository,
    private val h: BanquetHistoryDto,
    private val noticeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The job belongs to scope and ends if that scope is cancelled.
        scope.launch {
            printSummaryBill(repository, h, noticeState)
        }
    }
}
