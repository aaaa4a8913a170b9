/*
 * The orders screen (route `orders`): the rail with 订单 active, the header row (mode pills, 取号记录,
 * refresh), and in the 单桌订单 mode the tab/search header over the order rows. A row opens the order
 * detail; its buttons reprint the merchant receipt or open the customer receipt sheet, whose
 * printed count comes back as the list's notice. The 联台订单 and 宴席订单 modes (banquet edition
 * only) belong to the table-group and banquet areas and are not built here.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.core.Session
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.InvoiceRepository
import cn.obnetix.merchant.data.NetworkStatusController
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.TableGroupRepository
import cn.obnetix.merchant.data.TerminalRepository
import cn.obnetix.merchant.ui.cashier.RailEntry
import cn.obnetix.merchant.ui.cashier.RailScaffold
import cn.obnetix.merchant.ui.common.AppCard
import cn.obnetix.merchant.ui.order.GroupHistoryContent
import cn.obnetix.merchant.ui.common.EmptyState
import cn.obnetix.merchant.ui.common.ErrorBox
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.common.StatusPill
import cn.obnetix.merchant.ui.common.TransferNotice
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.cardColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/**
 * 订单页路由：侧边栏（订单高亮）+ 头部 + 单桌订单列表。参数按位置传入（见 ui/nav/OrdersEntry）。
 * 联台订单 / 宴席订单两种模式的内容由联台、宴席部分提供。
 */
@Composable
fun OrdersRoute(
    session: Session?,
    terminalRepository: TerminalRepository,
    orderQueryRepository: OrderQueryRepository,
    tableGroupRepository: TableGroupRepository,
    invoiceRepository: InvoiceRepository,
    invoiceProfileRepository: InvoiceProfileRepository,
    banquetHallRepository: BanquetHallRepository,
    banquetEnabled: Boolean,
    networkStatus: NetworkStatusController,
    onBack: () -> Unit,
    onOrderClick: (String) -> Unit,
    onQueueBoard: () -> Unit,
    onBanquetDetail: (String) -> Unit,
    onBanquetHistory: (String) -> Unit,
    onOpenFastFood: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val vm: OrderListViewModel = viewModel { OrderListViewModel(orderQueryRepository, terminalRepository) }
    val receiptVm: CustomerReceiptViewModel = viewModel { CustomerReceiptViewModel(orderQueryRepository, terminalRepository) }
    val state by vm.state.collectAsStateWithLifecycle()
    val receipt by receiptVm.state.collectAsStateWithLifecycle()
    val terminal by terminalRepository.current.collectAsStateWithLifecycle()
    // 0 = 单桌订单，1 = 联台订单，2 = 宴席订单（后两者仅宴席版）。
    val orderModeState = rememberSaveable { mutableStateOf(0) }
    val banquetReloadState = rememberSaveable { mutableStateOf(0) }
    // 页面显示期间，网络提示条的「重试」刷新订单列表。
    val owner = remember { Any() }
    DisposableEffect(owner) {
        networkStatus.setRetry(owner, vm::refresh)
        onDispose { networkStatus.clearRetry(owner) }
    }
    // 从详情等页面返回时重拉列表（关单、退款后的状态）。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.refresh() }
    // 顾客小票打印完成：关掉面板，把结果作为列表提示。
    LaunchedEffect(receipt.closed) {
        if (receipt.closed) {
            vm.showNotice("顾客小票已发送（${receipt.printedCount} 张）")
            receiptVm.dismiss()
        }
    }
    RailScaffold(
        session = session,
        terminal = terminal,
        selected = RailEntry.Orders,
        onTables = onBack,
        onOrders = vm::refresh,
        onSettings = onOpenSettings,
        onFastFood = onOpenFastFood,
    ) { modifier ->
        Surface(modifier = modifier.fillMaxSize(), color = bgColor) {
            Column(Modifier.fillMaxSize()) {
                OrderListHeaderRow(orderModeState, banquetEnabled, onQueueBoard, vm::refresh, state, banquetReloadState)
                if (orderModeState.value == 0) {
                    OrderListHeader(state, vm::onSearch, vm::onTab)
                    state.notice?.let { TransferNotice(it, vm::dismissNotice) }
                    OrderListBody(state, vm::refresh, onOrderClick, vm::reprintReceipt, receiptVm::open)
                }
                if (orderModeState.value == 1) {
                    GroupHistoryContent(tableGroupRepository, invoiceRepository, invoiceProfileRepository, terminalRepository)
                }
                if (orderModeState.value == 2) {
                    BanquetOrdersContent(banquetHallRepository, onBanquetDetail, orderQueryRepository, banquetReloadState.value, onBanquetHistory)
                }
            }
        }
    }
    if (receipt.orderId.isNotBlank()) {
        CustomerReceiptSheet(
            state = receipt,
            onSelectPrinter = receiptVm::selectPrinter,
            onSelectScope = receiptVm::selectScope,
            onToggleBatch = receiptVm::toggleBatch,
            onShowTotal = receiptVm::setShowTotal,
            onSubmit = receiptVm::submit,
            onDismiss = receiptVm::dismiss,
        )
    }
}

/** 头部的模式 / Tab 胶囊：选中为主色底白字，否则浅底深字。 */
@Composable
internal fun OrderPill(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onClick,
        modifier = modifier.height(32.dp),
        shape = RoundedCornerShape(50),
        color = if (selected) brandPrimary else bgColor,
        contentColor = if (selected) Color.White else inkPrimary,
    ) {
        Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            Text(label, style = MaterialTheme.typography.labelLarge, maxLines = 1)
        }
    }
}

/** 头部右端的刷新键：宴席订单模式刷新宴席列表，其余刷新订单（即 [OrderListRefreshClick]）。 */
@Composable
internal fun BanquetReloadContent(
    orderModeState: MutableState<Int>,
    banquetReloadState: MutableState<Int>,
    state: OrderListUiState,
    onRefresh: () -> Unit,
) {
    OrderListRefreshClick(orderModeState, onRefresh, state, banquetReloadState)()
}

/** 单桌订单列表：加载 / 出错 / 空 / 订单行。 */
@Composable
private fun OrderListBody(
    state: OrderListUiState,
    onRetry: () -> Unit,
    onOpenOrder: (String) -> Unit,
    onReprintReceipt: (String) -> Unit,
    onOpenCustomerReceipt: (String) -> Unit,
) {
    when {
        state.loading && state.items.isEmpty() -> LoadingBox()
        state.error != null && state.items.isEmpty() -> ErrorBox(state.error, onRetry)
        state.empty -> EmptyState(title = "暂无订单", hint = if (state.search.isBlank()) "这里会显示门店的订单" else "没有匹配「${state.search.trim()}」的订单")
        else -> LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(state.visibleItems, key = { it.id }) { row ->
                OrderRowCard(
                    row = row,
                    onClick = { onOpenOrder(row.id) },
                    onReprintReceipt = { onReprintReceipt(row.id) },
                    onOpenCustomerReceipt = { onOpenCustomerReceipt(row.id) },
                )
            }
        }
    }
}

/** 一行订单：单号、桌台、状态、金额与标记；可补打结账票、打印顾客小票。 */
@Composable
private fun OrderRowCard(
    row: OrderRowUi,
    onClick: () -> Unit,
    onReprintReceipt: () -> Unit,
    onOpenCustomerReceipt: () -> Unit,
) {
    AppCard(modifier = Modifier.fillMaxWidth(), onClick = onClick, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(row.orderNo, color = inkPrimary, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text("桌台 ${row.tableLabel}", color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
            StatusPill(row.statusText, row.tone.statusTone())
            if (row.refunded) StatusPill("已退款", OrderTone.Muted.statusTone())
            if (row.discounted) StatusPill("折扣", OrderTone.Pending.statusTone())
            if (row.isGrouped) StatusPill("联台", OrderTone.Active.statusTone())
            if (row.isBanquet) StatusPill("宴席", OrderTone.Active.statusTone())
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) {
                Text(Money.format(row.amountCents), color = inkPrimary, style = MaterialTheme.typography.titleMedium)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "${row.createdText} · ${row.itemsCount} 项" + if (row.checkoutRequestedText.isNotBlank()) " · 请求结账 ${row.checkoutRequestedText}" else "",
                modifier = Modifier.weight(1f),
                color = inkSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            if (row.canPrintReceipt) OutlinedButton(onClick = onReprintReceipt) { Text("补打结账票") }
            if (row.canPrintCustomerReceipt) OutlinedButton(onClick = onOpenCustomerReceipt) { Text("顾客小票") }
        }
    }
}

/** 顾客小票面板：选打印机、范围（全部 / 按批次 / 最后一批）与是否显示合计，然后打印。 */
@Composable
internal fun CustomerReceiptSheet(
    state: CustomerReceiptUiState,
    onSelectPrinter: (String) -> Unit,
    onSelectScope: (CustomerReceiptScope) -> Unit,
    onToggleBatch: (Int) -> Unit,
    onShowTotal: (Boolean) -> Unit,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
) {
    val options = state.options
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = cardColor,
        title = { Text("打印顾客小票") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when {
                    state.loading -> Text("加载中…", color = inkSecondary)
                    options == null -> Text(state.error ?: "加载失败", color = MaterialTheme.colorScheme.error)
                    else -> {
                        Text("${options.orderNo} · ${options.tableLabel} ${options.tableValue} · 应付 ${state.payableText}", color = inkPrimary)
                        Text("打印机", color = inkSecondary, style = MaterialTheme.typography.labelLarge)
                        options.printers.forEach { p ->
                            ChoiceRow(p.name, state.selectedPrinterId == p.id, { onSelectPrinter(p.id) }) {
                                RadioButton(selected = state.selectedPrinterId == p.id, onClick = null)
                            }
                        }
                        Text("范围", color = inkSecondary, style = MaterialTheme.typography.labelLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OrderPill("全部", state.scope == CustomerReceiptScope.All, { onSelectScope(CustomerReceiptScope.All) })
                            OrderPill("按批次", state.scope == CustomerReceiptScope.Batches, { onSelectScope(CustomerReceiptScope.Batches) })
                            OrderPill("最后一批", state.scope == CustomerReceiptScope.Last, { onSelectScope(CustomerReceiptScope.Last) })
                        }
                        if (state.scope == CustomerReceiptScope.Batches) {
                            options.batches.forEach { b ->
                                val checked = b.batchNo in state.selectedBatchNos
                                ChoiceRow("第 ${b.batchNo} 批 · ${b.itemsCount} 项 · ${b.time}", checked, { onToggleBatch(b.batchNo) }) {
                                    Checkbox(checked = checked, onCheckedChange = null)
                                }
                            }
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("显示合计", modifier = Modifier.weight(1f), color = inkPrimary)
                            Switch(checked = state.showTotal, onCheckedChange = onShowTotal, enabled = !state.submitting)
                        }
                        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onSubmit, enabled = options != null && state.canSubmit) {
                Text(if (state.submitting) "打印中…" else "打印")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !state.submitting) { Text("取消") } },
    )
}

/** 面板里可点的一行：左侧选择控件 + 文字。 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit, control: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        control()
        Text(label, color = inkPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
