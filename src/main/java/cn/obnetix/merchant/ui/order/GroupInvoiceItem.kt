/*
 * Feeds a table group's invoice state and view-model actions into InvoiceSection as one lazy grid
 * item, along with two fixed label strings.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import cn.obnetix.merchant.data.TableGroupDto
import cn.obnetix.merchant.ui.invoice.InvoiceSection
import cn.obnetix.merchant.ui.invoice.InvoiceSectionUiState
import cn.obnetix.merchant.ui.invoice.InvoiceStatusViewModel

// Invoice section for the current group; opening the form starts from the group's gross amount.
@Composable
internal fun LazyGridItemScope.GroupInvoiceItem(
        current: TableGroupDto,
        invoiceViewModel: InvoiceStatusViewModel,
        invoiceState: State<InvoiceSectionUiState>,
        openInvoiceForm: (amountCents: Long) -> Unit
) {
    // Reading value here subscribes this composable, so it recomposes whenever the invoice state
    // changes.
    val state = invoiceState.value
    // Keyed on current so the lambda is rebuilt when another group is shown, rather than billing a
    // stale group.
    val openForm = remember(current) {
        {
            openInvoiceForm(groupBillGrossCents(current))
        }
    }
    // Each method reference is remembered per view model, so InvoiceSection gets the same function
    // instances until the view model changes.
    val issueAndPrint = remember(invoiceViewModel) { invoiceViewModel::issueAndPrint }
    val voidAction = remember(invoiceViewModel) { invoiceViewModel::void }
    val print = remember(invoiceViewModel) { invoiceViewModel::print }
    val retry = remember(invoiceViewModel) { invoiceViewModel::retry }
    val dismissActionError = remember(invoiceViewModel) { invoiceViewModel::dismissActionError }
    val dismissNotice = remember(invoiceViewModel) { invoiceViewModel::dismissNotice }
    InvoiceSection(
            state,
            openForm,
            issueAndPrint,
            voidAction,
            print,
            retry,
            dismissActionError,
            dismissNotice,
            "保存发票信息",
            "结账后才能开票/打印"
    )
}
