/*
 * Holds the full argument set of the order list content call (UI state, modifier, repositories,
 * callbacks and selections) so it can be invoked again as a (Composer, Int) -> Unit function. Each
 * invocation forwards the stored values in declaration order to recomposeOrderListContent, with
 * the Composer and Int appended last.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository

/**
 * The state is stored as it was at construction, so a later invocation passes this same
 * OrderListUiState instance rather than a newer one.
 */
class OrderListContentRecompose(val state: OrderListUiState, val modifier: Modifier, val orderQueryRepository: OrderQueryRepository, val onOrderClick: (String) -> Unit, val onQueryChange: (Any?) -> Unit, val onClear: () -> Unit, val onTabChange: (Int) -> Unit, val onRefresh: () -> Unit, val onFilterChange: (Any?) -> Unit, val onDateChange: (Any?) -> Unit, val onBack: () -> Unit, val tableGroupRepository: TableGroupRepository, val invoiceRepository: InvoiceRepository, val invoiceProfileRepository: InvoiceProfileRepository, val terminalRepository: TerminalRepository, val banquetHallRepository: BanquetHallRepository, val flag: Boolean, val onHallSelect: (Int) -> Unit, val onSortChange: (Int) -> Unit, val selectedTab: Int, val selectedMode: Int, val selectedSort: Int) :
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // Argument order must match the callee, because neighbours share types, such as the three
        // Int selections and several (Any?) callbacks, and a swap would still compile.
        recomposeOrderListContent(state, modifier, orderQueryRepository, onOrderClick, onQueryChange, onClear, onTabChange, onRefresh, onFilterChange, onDateChange, onBack, tableGroupRepository, invoiceRepository, invoiceProfileRepository, terminalRepository, banquetHallRepository, flag, onHallSelect, onSortChange, selectedTab, selectedMode, selectedSort, p1, p2)
    }
}
