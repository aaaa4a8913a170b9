/*
 * Moves the primary-table role within the group to tableId, following the same flow as the
 * add-table action. An Ok result replaces the group state, sets a notice, blanks the error,
 * refreshes the cashier and reloads the invoice context for the same groupId, while a failure only
 * sets err.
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

/** 改主桌：成功刷新桌组 + 收银台 + 开票上下文。 */
internal suspend fun changePrimaryAction(
    repository: TableGroupRepository,
    groupId: String,
    tableId: String,
    cashierViewModel: CashierViewModel,
    group: MutableState<TableGroupDto?>,
    notice: MutableState<String?>,
    err: MutableState<String?>,
    invoiceProfileRepository: InvoiceProfileRepository,
    invoiceContext: MutableState<GroupInvoiceContextDto?>,
    invoiceContextNotice: MutableState<String?>,
) {
    when (val r = repository.changePrimary(groupId, tableId)) {
        is ApiResult.Ok -> {
            group.value = r.value
            notice.value = "主桌已变更"
            // The error is overwritten with an empty string rather than null, so earlier failure
            // text is replaced.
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
