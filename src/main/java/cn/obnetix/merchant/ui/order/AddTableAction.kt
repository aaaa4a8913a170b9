/*
 * Adds a table to an existing table group. Only an ApiResult.Ok result changes state: it stores
 * the returned group, posts a notice, clears the error, refreshes the cashier and reloads the
 * group's invoice context. Any other result only writes a mapped message into err.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.runtime.MutableState

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.GroupInvoiceContextDto
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.ui.cashier.CashierViewModel

/** 加桌：成功刷新桌组 + 收银台 + 开票上下文。 */
internal suspend fun addTableAction(
    repository: TableGroupRepository,
    groupId: String,
    tableId: String,
    headcount: Int,
    cashierViewModel: CashierViewModel,
    group: MutableState<TableGroupDto?>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    invoiceProfileRepository: InvoiceProfileRepository,
    invoiceContext: MutableState<GroupInvoiceContextDto?>,
    invoiceContextNotice: MutableState<String?>,
) {
    // Nothing is written until the repository call returns, and headcount is passed through
    // without any range check.
    when (val r = repository.addTable(groupId, tableId, headcount)) {
        is ApiResult.Ok -> {
            group.value = r.value
            notice.value = "已加桌"
            err.value = ""
            cashierViewModel.refresh()
            reloadInvoiceContext(
                invoiceProfileRepository,
                groupId,
                invoiceContext,
                invoiceContextNotice,
            )
        }

        else -> err.value = ErrorMapper.messageOf(r)
    }
}
