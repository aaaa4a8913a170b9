/*
 * Captures every argument of the order list screen call so the screen can be run again later with
 * the same inputs. Invoking it with a Composer and an Int passes all stored values unchanged, in
 * their declared order, to recomposeOrderListScreen, followed by those two arguments.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.runtime.Composer
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository

/**
 * Every property is fixed at construction, so each invocation replays exactly the callbacks,
 * repositories and tab, mode and sort values captured then.
 */
class OrderListScreenRecompose(val session: Session, val terminalRepository: TerminalRepository, val orderQueryRepository: OrderQueryRepository, val tableGroupRepository: TableGroupRepository, val invoiceRepository: InvoiceRepository, val invoiceProfileRepository: InvoiceProfileRepository, val banquetHallRepository: BanquetHallRepository, val flag: Boolean, val networkStatusController: NetworkStatusController, val onRefresh: () -> Unit, val onOrderClick: (String) -> Unit, val onFilter: () -> Unit, val onTabChange: (Int) -> Unit, val onSearch: (String) -> Unit, val onBack: () -> Unit, val onScan: () -> Unit, val selectedTab: Int, val selectedMode: Int, val selectedSort: Int) :
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        // The Composer and Int come only from the caller, and this class neither reads nor changes
        // them.
        recomposeOrderListScreen(session, terminalRepository, orderQueryRepository, tableGroupRepository, invoiceRepository, invoiceProfileRepository, banquetHallRepository, flag, networkStatusController, onRefresh, onOrderClick, onFilter, onTabChange, onSearch, onBack, onScan, selectedTab, selectedMode, selectedSort, p1, p2)
    }
}
