/*
 * Wraps each piece of the banquet hall screen's Compose state in a private pair of read and write
 * functions over MutableState. Every read returns the holder's current value, and every write
 * replaces that value outright. The helpers keep no state of their own: the MutableState objects
 * are passed in, so whoever creates them owns them and sets their starting values. Kotlin's
 * file-private visibility means only this file can call them. Because each write assigns value,
 * Compose invalidates anything that read that state, and it recomposes.
 *
 * BanquetHallRoute, at the top, creates those states, loads the screen and lays out the hall
 * cards, the events with the selected event's tables, and the submit dialogs.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetEventTableDto
import cn.obnetix.merchant.data.BanquetHallDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHallTableDto
import cn.obnetix.merchant.data.BanquetHistoryDto
import cn.obnetix.merchant.data.BanquetInvoiceBody
import cn.obnetix.merchant.data.BanquetInvoiceDto
import cn.obnetix.merchant.data.BanquetScanCheckoutBody
import cn.obnetix.merchant.data.BanquetSettlementPreviewDto
import cn.obnetix.merchant.data.BanquetSharedDishItem
import cn.obnetix.merchant.data.BanquetZoneDto
import cn.obnetix.merchant.data.CreateBanquetEventBody
import cn.obnetix.merchant.data.InvoiceProfileRepository
import cn.obnetix.merchant.data.MemberLookupItemDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.ReservationRepository
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableRepository
import cn.obnetix.merchant.ui.theme.BrandPrimary
import cn.obnetix.merchant.ui.theme.CardColor
import cn.obnetix.merchant.ui.theme.InkSecondary
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 宴会厅：左侧宴会厅配置（区域、桌位），右侧宴会活动与所选宴会的桌位；结账、历史、开票都在本页的对话框里。
 * 页面状态全部由本函数持有（下面的读写函数与各 Action 类列出了它们）。
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun BanquetHallRoute(
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    isOwner: Boolean,
    orderQueryRepository: OrderQueryRepository,
    reservationRepository: ReservationRepository,
    invoiceProfileRepository: InvoiceProfileRepository,
    onTableClick: (tableId: String) -> Unit,
    initialEventId: String? = null,
    initialHistoryEventId: String? = null,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val halls = remember { mutableStateOf<List<BanquetHallDto>>(emptyList()) }
    val events = remember { mutableStateOf<List<BanquetEventDto>>(emptyList()) }
    val allTables = remember { mutableStateOf<List<TableDto>>(emptyList()) }
    val selected = remember { mutableStateOf<BanquetEventDto?>(null) }
    val notice = remember { mutableStateOf("") }
    val hallName = remember { mutableStateOf("") }
    val showHall = remember { mutableStateOf(false) }
    val zoneHall = remember { mutableStateOf<BanquetHallDto?>(null) }
    val zoneName = remember { mutableStateOf("") }
    val assignHall = remember { mutableStateOf<BanquetHallDto?>(null) }
    val assignZone = remember { mutableStateOf("") }
    val checked = remember { mutableStateOf<Set<String>>(emptySet()) }
    val eventHall = remember { mutableStateOf<BanquetHallDto?>(null) }
    val eventName = remember { mutableStateOf("") }
    val eventDate = remember { mutableStateOf("") }
    val eventSession = remember { mutableStateOf("dinner") }
    val eventHeadcount = remember { mutableStateOf("10") }
    val eventTableIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val eventReservationId = remember { mutableStateOf("") }
    val eventMemberId = remember { mutableStateOf("") }
    val reservationOptions = remember { mutableStateOf<List<ReservationDto>>(emptyList()) }
    val addTableEvent = remember { mutableStateOf<BanquetEventDto?>(null) }
    val addTableId = remember { mutableStateOf("") }
    val addMode = remember { mutableStateOf("shared") }
    val history = remember { mutableStateOf<List<BanquetHistoryDto>>(emptyList()) }
    val showHistory = remember { mutableStateOf(false) }
    val invoiceEvent = remember { mutableStateOf<BanquetHistoryDto?>(null) }
    val invoiceTitle = remember { mutableStateOf("") }
    val invoiceTaxNo = remember { mutableStateOf("") }
    val invoiceTitleType = remember { mutableStateOf("personal") }
    val invoiceBusy = remember { mutableStateOf(false) }
    val invoiceItems = remember { mutableStateOf<List<BanquetInvoiceDto>>(emptyList()) }
    val memberFixEvent = remember { mutableStateOf<BanquetHistoryDto?>(null) }
    val memberFixPhone = remember { mutableStateOf("") }
    val memberFixCandidates = remember { mutableStateOf<List<MemberLookupItemDto>>(emptyList()) }
    val hallRenameTarget = remember { mutableStateOf<BanquetHallDto?>(null) }
    val hallRenameName = remember { mutableStateOf("") }
    val deleteHallTarget = remember { mutableStateOf<BanquetHallDto?>(null) }
    val zoneRenameTarget = remember { mutableStateOf<Pair<BanquetHallDto, BanquetZoneDto>?>(null) }
    val zoneRenameName = remember { mutableStateOf("") }
    val deleteZoneTarget = remember { mutableStateOf<Pair<BanquetHallDto, BanquetZoneDto>?>(null) }
    val tableManageTarget = remember { mutableStateOf<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>(null) }
    val expandedZones = remember { mutableStateOf<Set<String>>(emptySet()) }
    val checkoutEvent = remember { mutableStateOf<BanquetEventDto?>(null) }
    val checkoutPreview = remember { mutableStateOf<BanquetSettlementPreviewDto?>(null) }
    val payType = remember { mutableStateOf("cash") }
    val concession = remember { mutableStateOf("0") }
    val checkoutBusy = remember { mutableStateOf(false) }
    val checkoutError = remember { mutableStateOf("") }
    val checkoutConcessionReason = remember { mutableStateOf("") }
    val checkoutInvoiceType = remember { mutableStateOf("personal") }
    val checkoutInvoiceTitle = remember { mutableStateOf("") }
    val checkoutInvoiceTaxNo = remember { mutableStateOf("") }
    val applyDeposit = remember { mutableStateOf(false) }
    val finalMemberId = remember { mutableStateOf("") }
    val checkoutKey = remember { mutableStateOf("") }
    val memberPhoneSuffix = remember { mutableStateOf("") }
    val memberCandidates = remember { mutableStateOf<List<MemberLookupItemDto>>(emptyList()) }
    val memberName = remember { mutableStateOf("") }
    val memberBalanceCents = remember { mutableStateOf(0L) }
    val headcountTable = remember { mutableStateOf<BanquetEventTableDto?>(null) }
    val headcountText = remember { mutableStateOf("") }
    val dishEvent = remember { mutableStateOf<BanquetEventDto?>(null) }
    val menuItems = remember { mutableStateOf<List<MenuItemDto>>(emptyList()) }
    val dishMenuItemId = remember { mutableStateOf("") }
    val dishName = remember { mutableStateOf("") }
    val dishPrice = remember { mutableStateOf("") }
    val dishQty = remember { mutableStateOf("1") }
    val sharedQty = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val dishKey = remember { mutableStateOf("") }
    val scanCode = remember { mutableStateOf("") }

    val reload = { load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems) }
    val loadHistory = {
        scope.launch {
            when (val r = repository.listHistory()) {
                is ApiResult.Ok -> history.value = r.value.events
                else -> notice.value = ErrorMapper.messageOf(r)
            }
        }
    }
    LaunchedEffect(Unit) {
        reload()
        if (!initialEventId.isNullOrBlank()) openEvent(scope, repository, selected, notice, initialEventId)
        if (!initialHistoryEventId.isNullOrBlank()) {
            showHistory.value = true
            loadHistory()
        }
    }
    // 新建宴会时带出当日可关联的预订。
    LaunchedEffect(eventHall.value, eventDate.value) {
        if (eventHall.value == null) return@LaunchedEffect
        when (val r = reservationRepository.list(eventDate.value.ifBlank { null }, null, null)) {
            is ApiResult.Ok -> reservationOptions.value = r.value.list.filter { it.status == "pending" || it.status == "confirmed" }
            else -> reservationOptions.value = emptyList()
        }
    }
    // 一次写操作：成功给提示并刷新（有所选宴会时连同宴会一起刷新），失败给错误提示。
    fun write(success: String, call: suspend () -> ApiResult<*>, after: () -> Unit = {}) {
        scope.launch {
            when (val r = call()) {
                is ApiResult.Ok -> {
                    notice.value = success
                    after()
                    reload()
                    selected.value?.let { openEvent(scope, repository, selected, notice, it.id) }
                }
                else -> notice.value = ErrorMapper.messageOf(r)
            }
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().background(CardColor).padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                Text("宴会厅", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                TextButton(onClick = { showHistory.value = true; loadHistory() }) { Text("宴会历史") }
                if (isOwner) {
                    Button(onClick = { hallName.value = ""; showHall.value = true }) { Text("新建宴会厅") }
                }
            }
            if (notice.value.isNotBlank()) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(notice.value, modifier = Modifier.weight(1f), color = BrandPrimary)
                    TextButton(onClick = { notice.value = "" }) { Text("知道了") }
                }
            }
            Row(Modifier.fillMaxSize().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (halls.value.isEmpty()) item { Text("还没有宴会厅", color = InkSecondary) }
                    items(halls.value, key = { it.id }) { hall ->
                        Card(colors = CardDefaults.cardColors(containerColor = CardColor)) {
                            BanquetHallColumnContent(
                                hall, isOwner, scope, repository, tableRepository, menuRepository, zoneHall, zoneName,
                                eventHall, eventName, eventDate, eventSession, eventHeadcount, eventTableIds,
                                eventReservationId, eventMemberId, reservationOptions, hallRenameTarget, hallRenameName,
                                notice, halls, events, allTables, menuItems, deleteHallTarget, expandedZones,
                                zoneRenameTarget, zoneRenameName, deleteZoneTarget, assignHall, assignZone, checked,
                                tableManageTarget,
                            )(this)
                        }
                    }
                }
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { Text("宴会活动", fontWeight = FontWeight.SemiBold) }
                    if (events.value.isEmpty()) item { Text("暂无进行中的宴会", color = InkSecondary) }
                    items(events.value, key = { "e-" + it.id }) { ev ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { openEvent(scope, repository, selected, notice, ev.id) },
                            colors = CardDefaults.cardColors(containerColor = CardColor),
                        ) {
                            Column(Modifier.padding(12.dp)) {
                                Text(ev.name, fontWeight = FontWeight.Medium)
                                Text(
                                    "${ev.hallName} · ${ev.eventDate.take(10)} · ${sessionLabel(ev.mealSession)} · ${eventStatusLabel(ev.status)} · ${ev.activeCount}/${ev.tableCount} 桌",
                                    color = InkSecondary,
                                )
                            }
                        }
                    }
                    selected.value?.let { cur ->
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                Text("${cur.name} · ${eventStatusLabel(cur.status)} · ${Money.format(cur.totalCents)}", fontWeight = FontWeight.SemiBold)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    if (cur.status == "draft") {
                                        Button(onClick = { launchStartEvent(scope, repository, selected, notice, cur) }) { Text("开席") }
                                        OutlinedButton(onClick = { launchCancelEvent(scope, repository, tableRepository, menuRepository, halls, events, selected, allTables, menuItems, notice, cur) }) { Text("取消宴会") }
                                    } else {
                                        Button(onClick = {
                                            scanCode.value = ""
                                            openCheckout(
                                                cur, scope, repository, checkoutEvent, checkoutKey, checkoutPreview, payType, concession,
                                                applyDeposit, finalMemberId, memberName, memberBalanceCents, memberPhoneSuffix,
                                                memberCandidates, checkoutError, notice, checkoutConcessionReason, checkoutInvoiceType,
                                                checkoutInvoiceTitle, checkoutInvoiceTaxNo,
                                            )
                                        }) { Text("整场结账") }
                                        OutlinedButton(onClick = { openAddTable(cur, addTableEvent, addTableId, addMode) }) { Text("加桌") }
                                        OutlinedButton(onClick = { resetDishForm(cur, dishEvent, dishKey, dishName, dishPrice, dishMenuItemId, dishQty, sharedQty) }) { Text("共享加菜") }
                                        if (cur.tables.all { it.itemCount == 0 }) {
                                            OutlinedButton(onClick = { launchCloseEmptyEvent(scope, repository, tableRepository, menuRepository, halls, events, selected, allTables, menuItems, notice, cur) }) { Text("关闭空宴会") }
                                        }
                                    }
                                }
                            }
                        }
                        cur.tables.groupBy { it.zoneName }.forEach { (zone, tables) ->
                            item { ZoneLabel(zone) }
                            items(tables, key = { "t-" + it.eventTableId }) { t ->
                                EventTableRow(
                                    t,
                                    onHeadcount = HeadcountClick(t, headcountTable, headcountText),
                                    onClick = OpenTableClick(t, onTableClick),
                                    onCancel = CancelTableClick(scope, repository, cur, t, notice, selected),
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    if (showHall.value) {
        NameDialog("新建宴会厅", hallName, onDismiss = { showHall.value = false }) {
            write("已新建宴会厅", { repository.createHall(hallName.value.trim()) }) { showHall.value = false }
        }
    }
    zoneHall.value?.let { hall ->
        NameDialog("新增区域 · ${hall.name}", zoneName, onDismiss = { zoneHall.value = null }) {
            write("已新增区域", { repository.addZone(hall.id, zoneName.value.trim()) }) { zoneHall.value = null }
        }
    }
    hallRenameTarget.value?.let { hall ->
        NameDialog("编辑宴会厅", hallRenameName, onDismiss = { hallRenameTarget.value = null }) {
            write("已保存", { repository.renameHall(hall.id, hallRenameName.value.trim()) }) { hallRenameTarget.value = null }
        }
    }
    zoneRenameTarget.value?.let { (hall, zone) ->
        NameDialog("编辑区域", zoneRenameName, onDismiss = { zoneRenameTarget.value = null }) {
            write("已保存", { repository.renameZone(hall.id, zone.id, zoneRenameName.value.trim()) }) { zoneRenameTarget.value = null }
        }
    }
    deleteHallTarget.value?.let { hall ->
        ConfirmDialog("删除宴会厅「${hall.name}」？", onDismiss = { deleteHallTarget.value = null }) {
            write("已删除宴会厅", { repository.deleteHall(hall.id) }) { deleteHallTarget.value = null }
        }
    }
    deleteZoneTarget.value?.let { (hall, zone) ->
        ConfirmDialog("删除区域「${zone.name}」？", onDismiss = { deleteZoneTarget.value = null }) {
            write("已删除区域", { repository.deleteZone(hall.id, zone.id) }) { deleteZoneTarget.value = null }
        }
    }
    assignHall.value?.let { hall ->
        // 每张餐饮桌只属于一个宴会厅区域：别的区域已有的桌不再列出。
        val taken = halls.value.flatMap { h -> h.zones.filter { it.id != assignZone.value }.flatMap { z -> z.tables.map { it.tableId } } }.toSet()
        AlertDialog(
            onDismissRequest = { assignHall.value = null },
            title = { Text("餐饮桌位 · ${hall.zones.firstOrNull { it.id == assignZone.value }?.name.orEmpty()}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    allTables.value.filter { !it.isTemporary && it.id !in taken }.forEach { t ->
                        CheckRow(t.tableNumber, t.id in checked.value) { on -> checked.value = if (on) checked.value + t.id else checked.value - t.id }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    write("已保存桌位", { repository.assignTables(hall.id, assignZone.value, checked.value.toList()) }) { assignHall.value = null }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { assignHall.value = null }) { Text("取消") } },
        )
    }
    tableManageTarget.value?.let { (hall, zone, table) ->
        AlertDialog(
            onDismissRequest = { tableManageTarget.value = null },
            title = { Text("桌位 ${table.tableNumber} · ${zone.name}") },
            text = {
                Column {
                    Text("移到区域：", color = InkSecondary)
                    hall.zones.filter { it.id != zone.id }.forEach { other ->
                        TextButton(onClick = {
                            write("已移到${other.name}", { repository.moveTable(hall.id, table.id, other.id) }) { tableManageTarget.value = null }
                        }) { Text(other.name) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    write("已移出${table.tableNumber}", { repository.removeTable(hall.id, table.id) }) { tableManageTarget.value = null }
                }) { Text("移出宴会厅", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { tableManageTarget.value = null }) { Text("取消") } },
        )
    }
    eventHall.value?.let { hall ->
        AlertDialog(
            onDismissRequest = { eventHall.value = null },
            title = { Text("开办活动 · ${hall.name}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(eventName.value, { eventName.value = it }, label = { Text("宴会名称") }, singleLine = true)
                    OutlinedTextField(eventDate.value, { eventDate.value = it }, label = { Text("日期") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("lunch", "dinner").forEach { s ->
                            FilterChip(eventSession.value == s, { eventSession.value = s }, label = { Text(sessionLabel(s)) })
                        }
                    }
                    OutlinedTextField(eventHeadcount.value, { eventHeadcount.value = it }, label = { Text("每桌人数") }, singleLine = true)
                    Text("桌位", color = InkSecondary)
                    hall.zones.filter { it.status == "active" }.forEach { zone ->
                        zone.tables.forEach { t ->
                            CheckRow("${t.tableNumber} · ${zone.name}", t.tableId in eventTableIds.value) { on ->
                                eventTableIds.value = if (on) eventTableIds.value + t.tableId else eventTableIds.value - t.tableId
                            }
                        }
                    }
                    if (reservationOptions.value.isNotEmpty()) {
                        Text("关联预订", color = InkSecondary)
                        reservationOptions.value.forEach { r ->
                            CheckRow("${r.contactName} ${r.contactPhone} · ${r.headcount}人", eventReservationId.value == r.id) { on ->
                                eventReservationId.value = if (on) r.id else ""
                                eventMemberId.value = if (on) r.memberId.orEmpty() else ""
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val error = eventFormError(eventName.value, eventDate.value, eventHeadcount.value, eventTableIds.value)
                    if (error != null) {
                        notice.value = error
                    } else {
                        write("已新建宴会", {
                            repository.createEvent(
                                CreateBanquetEventBody(
                                    hallId = hall.id,
                                    name = eventName.value.trim(),
                                    eventDate = eventDate.value.trim(),
                                    mealSession = eventSession.value,
                                    defaultHeadcount = eventHeadcount.value.trim().toInt(),
                                    tableIds = eventTableIds.value.toList(),
                                    memberId = eventMemberId.value.ifBlank { null },
                                    reservationId = eventReservationId.value.ifBlank { null },
                                ),
                            ).also { r -> if (r is ApiResult.Ok) selected.value = r.value }
                        }) { eventHall.value = null }
                    }
                }) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { eventHall.value = null }) { Text("取消") } },
        )
    }
    headcountTable.value?.let { t ->
        NameDialog("人数 · ${t.tableNumber}", headcountText, label = "人数", onDismiss = { headcountTable.value = null }) {
            val cur = selected.value ?: return@NameDialog
            val error = headcountError(headcountText.value)
            if (error != null) notice.value = error
            else write("已改为 ${headcountText.value.trim()} 人", { repository.updateHeadcount(cur.id, t.eventTableId, headcountText.value.trim().toInt()) }) { headcountTable.value = null }
        }
    }
    addTableEvent.value?.let { cur ->
        val used = cur.tables.filter { it.status != "cancelled" }.map { it.tableId }.toSet()
        val hallTables = halls.value.firstOrNull { it.id == cur.hallId }?.zones.orEmpty().flatMap { it.tables }.filter { it.tableId !in used }
        AlertDialog(
            onDismissRequest = { addTableEvent.value = null },
            title = { Text("加桌 · ${cur.name}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    if (hallTables.isEmpty()) Text("本宴会厅没有空余桌位", color = InkSecondary)
                    hallTables.forEach { t ->
                        CheckRow(t.tableNumber, addTableId.value == t.tableId) { on -> addTableId.value = if (on) t.tableId else "" }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = addTableId.value.isNotBlank(), onClick = {
                    write("已加桌", { repository.addTable(cur.id, addTableId.value, addMode.value) }) { addTableEvent.value = null }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { addTableEvent.value = null }) { Text("取消") } },
        )
    }
    dishEvent.value?.let { cur ->
        SharedDishDialog(cur, menuItems.value, dishMenuItemId, dishName, dishPrice, dishQty, onDismiss = { dishEvent.value = null }) {
            val price = dishPrice.value.trim().toDoubleOrNull()
            val qty = dishQty.value.trim().toIntOrNull()
            if (dishName.value.isBlank() || price == null || qty == null || qty < 1) {
                notice.value = "请填写菜名、单价和份数"
            } else {
                val item = BanquetSharedDishItem(menuItemId = dishMenuItemId.value, itemName = dishName.value.trim(), quantity = qty, unitPrice = price)
                scope.launch {
                    when (val r = repository.addSharedDish(cur.id, item, dishKey.value)) {
                        is ApiResult.Ok -> {
                            notice.value = "已为 ${r.value.tables} 桌加菜"
                            dishEvent.value = null
                            openEvent(scope, repository, selected, notice, cur.id)
                        }
                        else -> notice.value = ErrorMapper.messageOf(r)
                    }
                }
            }
        }
    }
    checkoutEvent.value?.let { cur ->
        val preview = checkoutPreview.value
        AlertDialog(
            onDismissRequest = { if (!checkoutBusy.value) checkoutEvent.value = null },
            title = { Text("整场结账 · ${cur.name}") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (preview == null) {
                        Text("正在计算…", color = InkSecondary)
                    } else {
                        val amounts = settlementAmounts(preview.grossCents, Money.parseYuan(concession.value) ?: 0L, preview.depositAvailableCents, applyDeposit.value)
                        Text("消费合计 ${Money.format(preview.grossCents)} · 开席 ${preview.activeCount} 桌 · 空桌 ${preview.emptyCount}")
                        if (preview.blockedReason.isNotBlank()) Text(preview.blockedReason, color = MaterialTheme.colorScheme.error)
                        OutlinedTextField(concession.value, { concession.value = it }, label = { Text("优惠（元）") }, singleLine = true)
                        OutlinedTextField(checkoutConcessionReason.value, { checkoutConcessionReason.value = it }, label = { Text("优惠原因") }, singleLine = true)
                        if (preview.depositAvailableCents > 0) {
                            CheckRow("抵扣订金（可用 ${Money.format(preview.depositAvailableCents)}）", applyDeposit.value) { applyDeposit.value = it }
                        }
                        Text("应收 ${Money.format(amounts.second)}", fontWeight = FontWeight.SemiBold)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            FilterChip(getPayType(payType) == "cash", { setPayType(payType, "cash") }, label = { Text("现金") })
                            FilterChip(getPayType(payType) == "balance", { setPayType(payType, "balance") }, enabled = getMemberName(memberName).isNotBlank(), label = { Text("会员余额") })
                        }
                        if (getFinalMemberId(finalMemberId).isNotBlank()) {
                            Text(
                                "结账会员 ${getMemberName(memberName).ifBlank { getFinalMemberId(finalMemberId) }}" +
                                    if (getMemberName(memberName).isNotBlank()) " · 余额 ${Money.format(getMemberBalanceCents(memberBalanceCents))}" else "",
                            )
                        }
                        if (getPayType(payType) == "balance") {
                            val fromBalance = minOf(getMemberBalanceCents(memberBalanceCents), amounts.second)
                            Text("余额支付 ${Money.format(fromBalance)} · 另收现金 ${Money.format(amounts.second - fromBalance)}")
                        }
                        MemberLookupFields(
                            memberPhoneSuffix, getMemberCandidates(memberCandidates),
                            onLookup = {
                                scope.launch {
                                    when (val r = invoiceProfileRepository.lookupMembers(getMemberPhoneSuffix(memberPhoneSuffix).trim())) {
                                        is ApiResult.Ok -> {
                                            setMemberCandidates(memberCandidates, r.value)
                                            setCheckoutError(checkoutError, "")
                                        }
                                        else -> setCheckoutError(checkoutError, ErrorMapper.messageOf(r))
                                    }
                                }
                            },
                            onPick = { m ->
                                setFinalMemberId(finalMemberId, m.memberId)
                                setMemberName(memberName, m.name)
                                setMemberBalanceCents(memberBalanceCents, m.availableCents)
                                setMemberCandidates(memberCandidates, emptyList())
                            },
                        )
                        Text("开票（选填）", color = InkSecondary)
                        InvoiceTitleFields(checkoutInvoiceTitle, checkoutInvoiceTaxNo, checkoutInvoiceType)
                        OutlinedTextField(scanCode.value, { scanCode.value = it }, label = { Text("付款码") }, singleLine = true)
                    }
                    if (checkoutError.value.isNotBlank()) Text(checkoutError.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                Row {
                    TextButton(enabled = preview != null && !checkoutBusy.value && scanCode.value.isNotBlank(), onClick = {
                        submitScanCode(
                            scope, repository, tableRepository, menuRepository, halls, events, selected, allTables, menuItems,
                            notice, checkoutEvent, checkoutPreview, checkoutKey, checkoutBusy, checkoutError, concession,
                            checkoutConcessionReason, applyDeposit, finalMemberId, checkoutInvoiceType, checkoutInvoiceTitle,
                            checkoutInvoiceTaxNo, scanCode.value,
                        )
                    }) { Text("扫码收款") }
                    TextButton(enabled = preview != null && !checkoutBusy.value, onClick = {
                        submitCashCheckout(
                            scope, repository, tableRepository, menuRepository, halls, events, selected, allTables, menuItems,
                            notice, checkoutEvent, checkoutPreview, checkoutKey, checkoutBusy, checkoutError, concession,
                            checkoutConcessionReason, applyDeposit, finalMemberId, payType, checkoutInvoiceType,
                            checkoutInvoiceTitle, checkoutInvoiceTaxNo,
                        )
                    }) { Text(if (getPayType(payType) == "balance") "余额收款" else "现金收款") }
                }
            },
            dismissButton = { TextButton(onClick = { checkoutEvent.value = null }) { Text("取消") } },
        )
    }
    if (showHistory.value) {
        BanquetHistoryDialog(
            history.value,
            onDismiss = { dismissHistory(initialHistoryEventId, onBack, showHistory) },
            onRetryRefund = { h -> write("已重新发起订金退款", { repository.retryDepositRefund(h.eventId) }) { loadHistory() } },
            onInvoice = { h ->
                invoiceEvent.value = h
                invoiceTitle.value = ""
                invoiceTaxNo.value = ""
                invoiceTitleType.value = "personal"
                scope.launch {
                    when (val r = repository.listInvoices(h.eventId)) {
                        is ApiResult.Ok -> invoiceItems.value = r.value.list
                        else -> notice.value = ErrorMapper.messageOf(r)
                    }
                }
            },
            onMember = { h ->
                memberFixEvent.value = h
                memberFixPhone.value = ""
                memberFixCandidates.value = emptyList()
            },
            onPrint = { h, detail -> write(if (detail) "明细账单已发送到打印机" else "汇总账单已发送到打印机", { repository.printBill(h.eventId, detail) }) },
        )
    }
    invoiceEvent.value?.let { h ->
        BanquetInvoiceDialog(
            h, invoiceItems.value, invoiceTitle, invoiceTaxNo, invoiceTitleType, invoiceBusy.value,
            onDismiss = { invoiceEvent.value = null },
            onRegister = {
                invoiceBusy.value = true
                scope.launch {
                    val r = repository.registerInvoice(h.eventId, BanquetInvoiceBody(titleType = invoiceTitleType.value, title = invoiceTitle.value.trim(), taxNo = invoiceTaxNo.value.trim()))
                    notice.value = if (r is ApiResult.Ok) "已登记开票信息" else ErrorMapper.messageOf(r)
                    (repository.listInvoices(h.eventId) as? ApiResult.Ok)?.let { invoiceItems.value = it.value.list }
                    invoiceBusy.value = false
                }
            },
            onIssue = { inv ->
                scope.launch {
                    val r = repository.issueInvoice(h.eventId, inv.id)
                    notice.value = if (r is ApiResult.Ok) "发票已开具" else ErrorMapper.messageOf(r)
                    (repository.listInvoices(h.eventId) as? ApiResult.Ok)?.let { invoiceItems.value = it.value.list }
                }
            },
            onVoid = { inv ->
                scope.launch {
                    val r = repository.voidInvoice(h.eventId, inv.id)
                    notice.value = if (r is ApiResult.Ok) "发票已作废" else ErrorMapper.messageOf(r)
                    (repository.listInvoices(h.eventId) as? ApiResult.Ok)?.let { invoiceItems.value = it.value.list }
                }
            },
        )
    }
    memberFixEvent.value?.let { h ->
        BanquetMemberFixDialog(
            h, memberFixPhone, memberFixCandidates.value,
            onDismiss = { memberFixEvent.value = null },
            onLookup = {
                scope.launch {
                    when (val r = invoiceProfileRepository.lookupMembers(memberFixPhone.value.trim())) {
                        is ApiResult.Ok -> memberFixCandidates.value = r.value
                        else -> notice.value = ErrorMapper.messageOf(r)
                    }
                }
            },
            onPick = { m -> write("已设置结账会员：${m.name}", { repository.setFinalMember(h.eventId, m.memberId) }) { memberFixEvent.value = null; loadHistory() } },
        )
    }
}

// Each helper reads or writes one piece of the banquet hall route's mutable state.

private fun readHalls(h: androidx.compose.runtime.MutableState<List<BanquetHallDto>>) = h.value
/**
 * The list is replaced whole, never edited in place. To add a hall, pass a new list, such as
 * readHalls(h) + newHall. An empty list is stored as given, with no filtering.
 */
private fun writeHalls(h: androidx.compose.runtime.MutableState<List<BanquetHallDto>>, v: List<BanquetHallDto>) { h.value = v }
private fun readEvents(e: androidx.compose.runtime.MutableState<List<BanquetEventDto>>) = e.value
private fun writeEvents(e: androidx.compose.runtime.MutableState<List<BanquetEventDto>>, v: List<BanquetEventDto>) { e.value = v }
/**
 * All tables form one flat list, kept apart from any hall or zone. Callers filter it themselves,
 * since this pair only hands back what was last written.
 */
private fun readAllTables(t: androidx.compose.runtime.MutableState<List<TableDto>>) = t.value
private fun writeAllTables(t: androidx.compose.runtime.MutableState<List<TableDto>>, v: List<TableDto>) { t.value = v }
/**
 * Null is a valid value here. It means no event is selected, and writeSelected(s, null) clears the
 * selection.
 */
private fun readSelected(s: androidx.compose.runtime.MutableState<BanquetEventDto?>) = s.value
private fun writeSelected(s: androidx.compose.runtime.MutableState<BanquetEventDto?>, v: BanquetEventDto?) { s.value = v }
/**
 * A null notice and an empty string are stored as two different values. These helpers do not treat
 * them the same, so the caller decides what counts as no notice.
 */
private fun readNotice(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeNotice(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readHallName(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeHallName(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }

/**
 * A plain flag. Only the state passed in is flipped, so two screens sharing one holder would see
 * the same value.
 */
private fun readShowHall(h: androidx.compose.runtime.MutableState<Boolean>) = h.value
private fun writeShowHall(h: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { h.value = v }
/**
 * The nullable hall records which hall the zone form is aimed at. Null means that form has no
 * target.
 */
private fun readZoneHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>) = h.value
private fun writeZoneHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>, v: BanquetHallDto?) { h.value = v }
private fun readZoneName(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeZoneName(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The assign hall and assign zone text are separate holders. Writing one never resets the other,
 * so a caller that changes the hall must clear the zone itself if it needs that.
 */
private fun readAssignHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>) = h.value
private fun writeAssignHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>, v: BanquetHallDto?) { h.value = v }
private fun readAssignZone(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeAssignZone(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }

/**
 * A Set drops duplicates: writeChecked(s, setOf("a", "a", "b")) stores two ids. Adding "c" to
 * {"a","b"} means writing readChecked(s) + "c", which makes a new three-element set.
 */
private fun readChecked(s: androidx.compose.runtime.MutableState<Set<String>>) = s.value
private fun writeChecked(s: androidx.compose.runtime.MutableState<Set<String>>, v: Set<String>) { s.value = v }
/**
 * The event form keeps its hall, name, date, session, headcount and table ids in separate holders.
 * Each write changes only its own field, so resetting the form means writing every holder.
 */
private fun readEventHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>) = h.value
private fun writeEventHall(h: androidx.compose.runtime.MutableState<BanquetHallDto?>, v: BanquetHallDto?) { h.value = v }
private fun readEventName(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventName(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readEventDate(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventDate(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readEventSession(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventSession(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The headcount is held as raw text. A blank or non-numeric entry, such as "12a", is stored
 * unchanged, because no parsing or range check happens here.
 */
private fun readEventHeadcount(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventHeadcount(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The table ids chosen for the event form live in their own set, apart from the checked set above.
 * Writing one never affects the other.
 */
private fun readEventTableIds(s: androidx.compose.runtime.MutableState<Set<String>>) = s.value
private fun writeEventTableIds(s: androidx.compose.runtime.MutableState<Set<String>>, v: Set<String>) { s.value = v }
/**
 * The reservation id and member id are nullable strings. Null means nothing is linked, and it
 * stays different from an empty string.
 */
private fun readEventReservationId(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventReservationId(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readEventMemberId(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeEventMemberId(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The reservation options are replaced as a whole list. Writing an empty list leaves no options to
 * read.
 */
private fun readReservationOptions(r: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.ReservationDto>>) = r.value
private fun writeReservationOptions(r: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.ReservationDto>>, v: List<cn.obnetix.merchant.data.ReservationDto>) { r.value = v }

/**
 * The add-table flow keeps its event, table id and mode in separate nullable holders. Null in any
 * of them means that part is unset, and the caller must clear all three to reset the flow.
 */
private fun readAddTableEvent(e: androidx.compose.runtime.MutableState<BanquetEventDto?>) = e.value
private fun writeAddTableEvent(e: androidx.compose.runtime.MutableState<BanquetEventDto?>, v: BanquetEventDto?) { e.value = v }
private fun readAddTableId(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeAddTableId(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The mode is an unrestricted nullable string. These helpers accept any text, so checking the
 * value is up to the caller.
 */
private fun readAddMode(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeAddMode(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * History entries and the flag that shows them are separate. Setting the flag never loads entries,
 * and writing entries never shows them.
 */
private fun readHistory(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetHistoryDto>>) = h.value
private fun writeHistory(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetHistoryDto>>, v: List<cn.obnetix.merchant.data.BanquetHistoryDto>) { h.value = v }
private fun readShowHistory(h: androidx.compose.runtime.MutableState<Boolean>) = h.value
private fun writeShowHistory(h: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { h.value = v }

/**
 * Invoice work is aimed at a history entry, not a live event. Null means no invoice dialog target
 * is set.
 */
private fun readInvoiceEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>) = h.value
private fun writeInvoiceEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>, v: cn.obnetix.merchant.data.BanquetHistoryDto?) { h.value = v }
private fun readInvoiceTitle(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeInvoiceTitle(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
private fun readInvoiceTaxNo(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeInvoiceTaxNo(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The title type is free text, like the title and tax number. No value is checked against a fixed
 * set here.
 */
private fun readInvoiceTitleType(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeInvoiceTitleType(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * The busy flag is only stored. Nothing here stops a second write while it is true, so the caller
 * has to read it before starting work.
 */
private fun readInvoiceBusy(h: androidx.compose.runtime.MutableState<Boolean>) = h.value
private fun writeInvoiceBusy(h: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { h.value = v }
/**
 * The invoice list is replaced in full on each write, so a new list must include any items that
 * should remain.
 */
private fun readInvoiceItems(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetInvoiceDto>>) = h.value
private fun writeInvoiceItems(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.BanquetInvoiceDto>>, v: List<cn.obnetix.merchant.data.BanquetInvoiceDto>) { h.value = v }

/**
 * The member fix flow pairs a target history entry with the phone text. Writing the phone does not
 * clear the candidates, so stale lookup results stay until replaced.
 */
private fun readMemberFixEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>) = h.value
private fun writeMemberFixEvent(h: androidx.compose.runtime.MutableState<cn.obnetix.merchant.data.BanquetHistoryDto?>, v: cn.obnetix.merchant.data.BanquetHistoryDto?) { h.value = v }
private fun readMemberFixPhone(s: androidx.compose.runtime.MutableState<String>) = s.value
private fun writeMemberFixPhone(s: androidx.compose.runtime.MutableState<String>, v: String) { s.value = v }
/**
 * Candidates are replaced as a list. Writing an empty list means the next read shows no matches.
 */
private fun readMemberFixCandidates(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.MemberLookupItemDto>>) = h.value
private fun writeMemberFixCandidates(h: androidx.compose.runtime.MutableState<List<cn.obnetix.merchant.data.MemberLookupItemDto>>, v: List<cn.obnetix.merchant.data.MemberLookupItemDto>) { h.value = v }

/**
 * Renaming a hall and deleting a hall use separate targets. Setting one leaves the other
 * untouched, so both can be non-null at once unless the caller clears one.
 */
private fun readHallRenameTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>) = target.value
private fun writeHallRenameTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>, value: BanquetHallDto?) { target.value = value }
private fun readHallRenameName(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun writeHallRenameName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun readDeleteHallTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>) = target.value
private fun writeDeleteHallTarget(target: androidx.compose.runtime.MutableState<BanquetHallDto?>, value: BanquetHallDto?) { target.value = value }
/**
 * The zone target is a Pair that keeps the owning hall with the zone. Null means no zone is
 * targeted.
 */
private fun readZoneRenameTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>) = target.value
private fun writeZoneRenameTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>, value: Pair<BanquetHallDto, BanquetZoneDto>?) { target.value = value }
private fun readZoneRenameName(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun writeZoneRenameName(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
/**
 * Deleting a zone uses its own Pair holder, separate from the rename target, with the same rule
 * that null clears it.
 */
private fun readDeleteZoneTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>) = target.value
private fun writeDeleteZoneTarget(target: androidx.compose.runtime.MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>, value: Pair<BanquetHallDto, BanquetZoneDto>?) { target.value = value }
/**
 * The Triple keeps the hall, zone and table together, so whoever reads it gets all three ids
 * without a lookup. Null means no table is being managed.
 */
private fun readTableManageTarget(target: androidx.compose.runtime.MutableState<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>) = target.value
private fun writeTableManageTarget(target: androidx.compose.runtime.MutableState<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>, value: Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?) { target.value = value }

/*
 * Wraps each piece of banquet-hall screen state, held in a Compose MutableState, in a private
 * getter and setter pair, and loads the screen's data from three repositories. Every getter
 * returns the state's current value and every setter replaces it whole, so any composable reading
 * that state is recomposed after a write. loadBanquetHall runs in the caller's CoroutineScope and
 * fills the halls, events, tables and menu item states one after another. Each failed call is
 * routed to the notice state. The accessors carry no checks, so validating and ordering the writes
 * is left to callers.
 */
/**
 * The setter replaces the whole set, so changing which zones are expanded means passing a new Set,
 * for example the old set plus or minus one zone name. The read-only Set type gives no way to edit
 * the held value in place.
 */
private fun getExpandedZones(expandedZones: MutableState<Set<String>>): Set<String> = expandedZones.value

private fun setExpandedZones(expandedZones: MutableState<Set<String>>, set: Set<String>) {
    expandedZones.value = set
}

/**
 * The checkout event and preview states are nullable, and these accessors store and return null as
 * is, so callers must handle the null case themselves.
 */
private fun getCheckoutEvent(checkoutEvent: MutableState<BanquetEventDto?>): BanquetEventDto? = checkoutEvent.value

private fun setCheckoutEvent(checkoutEvent: MutableState<BanquetEventDto?>, dto: BanquetEventDto?) {
    checkoutEvent.value = dto
}

private fun getCheckoutPreview(checkoutPreview: MutableState<BanquetSettlementPreviewDto?>): BanquetSettlementPreviewDto? =
    checkoutPreview.value

private fun setCheckoutPreview(checkoutPreview: MutableState<BanquetSettlementPreviewDto?>, dto: BanquetSettlementPreviewDto?) {
    checkoutPreview.value = dto
}

/**
 * The pay type, concession and other checkout text fields are kept as raw strings exactly as
 * given; nothing here trims, parses or checks them.
 */
private fun getPayType(payType: MutableState<String>): String = payType.value

private fun setPayType(payType: MutableState<String>, s: String) {
    payType.value = s
}

private fun getConcession(concession: MutableState<String>): String = concession.value

private fun setConcession(concession: MutableState<String>, s: String) {
    concession.value = s
}

/**
 * The busy flag is a plain Boolean with no guard, so whatever code sets it to true must also set
 * it back to false on every path.
 */
private fun getCheckoutBusy(checkoutBusy: MutableState<Boolean>): Boolean = checkoutBusy.value

private fun setCheckoutBusy(checkoutBusy: MutableState<Boolean>, z: Boolean) {
    checkoutBusy.value = z
}

private fun getCheckoutError(checkoutError: MutableState<String>): String = checkoutError.value

private fun setCheckoutError(checkoutError: MutableState<String>, s: String) {
    checkoutError.value = s
}

private fun getCheckoutConcessionReason(checkoutConcessionReason: MutableState<String>): String =
    checkoutConcessionReason.value

private fun setCheckoutConcessionReason(checkoutConcessionReason: MutableState<String>, s: String) {
    checkoutConcessionReason.value = s
}

private fun getCheckoutInvoiceType(checkoutInvoiceType: MutableState<String>): String = checkoutInvoiceType.value

private fun setCheckoutInvoiceType(checkoutInvoiceType: MutableState<String>, s: String) {
    checkoutInvoiceType.value = s
}

private fun getCheckoutInvoiceTitle(checkoutInvoiceTitle: MutableState<String>): String = checkoutInvoiceTitle.value

private fun setCheckoutInvoiceTitle(checkoutInvoiceTitle: MutableState<String>, s: String) {
    checkoutInvoiceTitle.value = s
}

private fun getCheckoutInvoiceTaxNo(checkoutInvoiceTaxNo: MutableState<String>): String = checkoutInvoiceTaxNo.value

private fun setCheckoutInvoiceTaxNo(checkoutInvoiceTaxNo: MutableState<String>, s: String) {
    checkoutInvoiceTaxNo.value = s
}

private fun getApplyDeposit(applyDeposit: MutableState<Boolean>): Boolean = applyDeposit.value

private fun setApplyDeposit(applyDeposit: MutableState<Boolean>, z: Boolean) {
    applyDeposit.value = z
}

private fun getFinalMemberId(finalMemberId: MutableState<String>): String = finalMemberId.value

private fun setFinalMemberId(finalMemberId: MutableState<String>, s: String) {
    finalMemberId.value = s
}

private fun getCheckoutKey(checkoutKey: MutableState<String>): String = checkoutKey.value

private fun setCheckoutKey(checkoutKey: MutableState<String>, s: String) {
    checkoutKey.value = s
}

private fun getMemberPhoneSuffix(memberPhoneSuffix: MutableState<String>): String = memberPhoneSuffix.value

private fun setMemberPhoneSuffix(memberPhoneSuffix: MutableState<String>, s: String) {
    memberPhoneSuffix.value = s
}

/**
 * Each write swaps in the whole candidate list at once, and an empty list is stored like any
 * other.
 */
private fun getMemberCandidates(memberCandidates: MutableState<List<MemberLookupItemDto>>): List<MemberLookupItemDto> =
    memberCandidates.value

private fun setMemberCandidates(memberCandidates: MutableState<List<MemberLookupItemDto>>, list: List<MemberLookupItemDto>) {
    memberCandidates.value = list
}

private fun getMemberName(memberName: MutableState<String>): String = memberName.value

private fun setMemberName(memberName: MutableState<String>, s: String) {
    memberName.value = s
}

/**
 * The balance is a Long, so the caller must already have folded any fraction into whole units
 * before storing it.
 */
private fun getMemberBalanceCents(memberBalanceCents: MutableState<Long>): Long = memberBalanceCents.value

private fun setMemberBalanceCents(memberBalanceCents: MutableState<Long>, l: Long) {
    memberBalanceCents.value = l
}

private fun getHeadcountTable(headcountTable: MutableState<BanquetEventTableDto?>): BanquetEventTableDto? =
    headcountTable.value

private fun setHeadcountTable(headcountTable: MutableState<BanquetEventTableDto?>, dto: BanquetEventTableDto?) {
    headcountTable.value = dto
}

private fun getHeadcountText(headcountText: MutableState<String>): String = headcountText.value

private fun setHeadcountText(headcountText: MutableState<String>, s: String) {
    headcountText.value = s
}

private fun getDishEvent(dishEvent: MutableState<BanquetEventDto?>): BanquetEventDto? = dishEvent.value

private fun setDishEvent(dishEvent: MutableState<BanquetEventDto?>, dto: BanquetEventDto?) {
    dishEvent.value = dto
}

private fun getMenuItems(menuItems: MutableState<List<MenuItemDto>>): List<MenuItemDto> = menuItems.value

private fun setMenuItems(menuItems: MutableState<List<MenuItemDto>>, list: List<MenuItemDto>) {
    menuItems.value = list
}

private fun getDishMenuItemId(dishMenuItemId: MutableState<String>): String = dishMenuItemId.value

private fun setDishMenuItemId(dishMenuItemId: MutableState<String>, s: String) {
    dishMenuItemId.value = s
}

private fun getDishName(dishName: MutableState<String>): String = dishName.value

private fun setDishName(dishName: MutableState<String>, s: String) {
    dishName.value = s
}

private fun getDishPrice(dishPrice: MutableState<String>): String = dishPrice.value

private fun setDishPrice(dishPrice: MutableState<String>, s: String) {
    dishPrice.value = s
}

private fun getDishQty(dishQty: MutableState<String>): String = dishQty.value

private fun setDishQty(dishQty: MutableState<String>, s: String) {
    dishQty.value = s
}

/**
 * The map is replaced whole on each write. To change one entry's count, pass a copy such as old +
 * (key to newQty), since the read-only Map cannot be edited in place.
 */
private fun getSharedQty(sharedQty: MutableState<Map<String, Int>>): Map<String, Int> = sharedQty.value

private fun setSharedQty(sharedQty: MutableState<Map<String, Int>>, map: Map<String, Int>) {
    sharedQty.value = map
}

private fun getDishKey(dishKey: MutableState<String>): String = dishKey.value

private fun setDishKey(dishKey: MutableState<String>, s: String) {
    dishKey.value = s
}

// Loads halls, events, tables and menu items in turn; each failure is posted as a notice.
internal fun load(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    notice: MutableState<String>,
    events: MutableState<List<BanquetEventDto>>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
) {
    // One coroutine runs all four requests in sequence, and each suspends until its result
    // arrives. The events request therefore starts only after the halls request has finished, and
    // so on down to the menu items.
    scope.launch {
        // A failed halls request does not end the coroutine. Its message goes to writeNotice, the
        // later requests still run, and the halls state keeps whatever it held before.
        when (val result = repository.listHalls()) {
            is ApiResult.Ok -> writeHalls(halls, result.value)
            else -> writeNotice(notice, ErrorMapper.messageOf(result))
        }
        when (val result = repository.listEvents()) {
            is ApiResult.Ok -> writeEvents(events, result.value)
            else -> writeNotice(notice, ErrorMapper.messageOf(result))
        }
        // Tables come from tableRepository rather than the banquet repository. If this call fails
        // after halls and events succeeded, those results stay applied.
        when (val result = tableRepository.list()) {
            is ApiResult.Ok -> writeAllTables(allTables, result.value)
            else -> writeNotice(notice, ErrorMapper.messageOf(result))
        }
        // Menu items are requested last, so a slow or failing menu call never holds back the hall,
        // event and table states already set. When several calls fail, notice is given a message
        // for each, in this same order.
        when (val result = menuRepository.items()) {
            is ApiResult.Ok -> setMenuItems(menuItems, result.value)
            else -> writeNotice(notice, ErrorMapper.messageOf(result))
        }
    }
}

/*
 * Helpers for a banquet hall screen that read and write Compose MutableState holders and start
 * repository calls on a caller-supplied CoroutineScope. The checkout path starts in openCheckout,
 * which resets every checkout field, issues a fresh request key and launches the settlement
 * preview. submitScanCode then reads the chosen event and the loaded preview, works out the
 * amounts and sends the scan checkout. On success it clears the checkout and the selection and
 * calls load. checkoutBusy is shared between the two, so only one scan is in flight at a time.
 */
/**
 * Sends a scan-code checkout for the event held in checkoutEvent, using the amounts from
 * checkoutPreview and the form fields.
 */
internal fun submitScanCode(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    selected: MutableState<BanquetEventDto?>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
    notice: MutableState<String>,
    checkoutEvent: MutableState<BanquetEventDto?>,
    checkoutPreview: MutableState<BanquetSettlementPreviewDto?>,
    checkoutKey: MutableState<String>,
    checkoutBusy: MutableState<Boolean>,
    checkoutError: MutableState<String>,
    concession: MutableState<String>,
    checkoutConcessionReason: MutableState<String>,
    applyDeposit: MutableState<Boolean>,
    finalMemberId: MutableState<String>,
    checkoutInvoiceType: MutableState<String>,
    checkoutInvoiceTitle: MutableState<String>,
    checkoutInvoiceTaxNo: MutableState<String>,
    code: String,
) {
    val event = checkoutEvent.value
    val preview = checkoutPreview.value
    // Returns silently on a blank code, on missing event or preview, or while a checkout is in
    // flight. The preview is null until it has loaded after openCheckout. Busy is set before the
    // coroutine starts, so a second scan that arrives immediately is rejected.
    if (code.isBlank() || event == null || preview == null || checkoutBusy.value) return
    checkoutBusy.value = true
    scope.launch {
        // An empty or unparsable concession counts as zero cents.
        val concessionCents = Money.parseYuan(concession.value) ?: 0L
        // The deposit can cover at most what remains after the concession. For example, gross
        // 10000, concession 1500 and 20000 of deposit with applyDeposit give deposit = min(20000,
        // 8500) = 8500 and payable 0. Without applyDeposit the payable is 8500. A concession of
        // 12000 gives deposit 0 and payable 0, never a negative amount.
        val (depositCents, payable) = settlementAmounts(preview.grossCents, concessionCents, preview.depositAvailableCents, applyDeposit.value)
        // The reason is sent only when the concession is positive, and a blank member id becomes
        // null. idempotencyKey reuses checkoutKey, which changes only in openCheckout, so a retry
        // after a failure carries the same key.
        when (
            val result = repository.checkoutScan(
                event.id,
                BanquetScanCheckoutBody(
                    concessionCents = concessionCents,
                    concessionReason = if (concessionCents > 0) checkoutConcessionReason.value else "",
                    expectedTotalCents = payable,
                    memberId = finalMemberId.value.ifBlank { null },
                    applyDeposit = applyDeposit.value,
                    expectedDepositCents = depositCents,
                    idempotencyKey = checkoutKey.value,
                    authCode = code,
                ),
            )
        ) {
            is ApiResult.Ok -> {
                // The message shows the paidCents returned by the server, not the locally computed
                // payable.
                notice.value = "扫码收款成功，实收 ${Money.format(result.value.paidCents)}"
                registerCheckoutInvoice(repository, event.id, checkoutInvoiceType, checkoutInvoiceTitle, checkoutInvoiceTaxNo, notice)
                // Clearing the event and the preview closes the checkout. It also makes the guard
                // above reject further scans until openCheckout runs again.
                checkoutEvent.value = null
                checkoutPreview.value = null
                selected.value = null
                load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems)
            }
            else -> checkoutError.value = "扫码收款失败：${ErrorMapper.messageOf(result)}"
        }
        // Runs after both the success and the failure branch, so the cashier can scan again after
        // an error.
        checkoutBusy.value = false
    }
}

/**
 * Fetches the event by id into selected. On failure only notice changes and the current selection
 * stays.
 */
internal fun openEvent(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    selected: MutableState<BanquetEventDto?>,
    notice: MutableState<String>,
    id: String,
) {
    scope.launch {
        when (val result = repository.event(id)) {
            is ApiResult.Ok -> selected.value = result.value
            else -> notice.value = ErrorMapper.messageOf(result)
        }
    }
}

/**
 * Launches cancelEventAction in a coroutine so a non-suspending caller can start it, passing the same
 * state holders in cancelEventAction's argument order.
 */
private fun launchCancelEvent(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    selected: MutableState<BanquetEventDto?>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
    notice: MutableState<String>,
    cur: BanquetEventDto,
) {
    scope.launch {
        cancelEventAction(
            repository,
            cur,
            notice,
            selected,
            scope,
            tableRepository,
            menuRepository,
            halls,
            events,
            allTables,
            menuItems,
        )
    }
}

/**
 * Same wrapper as launchCancelEvent, but for closeEmptyEventAction.
 */
private fun launchCloseEmptyEvent(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    tableRepository: TableRepository,
    menuRepository: MenuRepository,
    halls: MutableState<List<BanquetHallDto>>,
    events: MutableState<List<BanquetEventDto>>,
    selected: MutableState<BanquetEventDto?>,
    allTables: MutableState<List<TableDto>>,
    menuItems: MutableState<List<MenuItemDto>>,
    notice: MutableState<String>,
    cur: BanquetEventDto,
) {
    scope.launch {
        closeEmptyEventAction(
            repository,
            cur,
            notice,
            selected,
            scope,
            tableRepository,
            menuRepository,
            halls,
            events,
            allTables,
            menuItems,
        )
    }
}

/**
 * Same wrapper for startEventAction, which receives only the selection and notice state.
 */
private fun launchStartEvent(
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    selected: MutableState<BanquetEventDto?>,
    notice: MutableState<String>,
    cur: BanquetEventDto,
) {
    scope.launch {
        startEventAction(
            repository,
            cur,
            notice,
            scope,
            selected,
        )
    }
}

/**
 * Targets the add-table form at cur, clears any previous table choice and defaults the mode to
 * "shared".
 */
private fun openAddTable(
    cur: BanquetEventDto,
    addTableEvent: MutableState<BanquetEventDto?>,
    addTableId: MutableState<String>,
    addMode: MutableState<String>,
) {
    addTableEvent.value = cur
    addTableId.value = ""
    addMode.value = "shared"
}

/**
 * Each time the dish form opens it gets a new random dishKey. The quantity defaults to "1" and
 * per-table shared quantities are emptied, so no values carry over from an earlier dish.
 */
private fun resetDishForm(
    cur: BanquetEventDto,
    dishEvent: MutableState<BanquetEventDto?>,
    dishKey: MutableState<String>,
    dishName: MutableState<String>,
    dishPrice: MutableState<String>,
    dishMenuItemId: MutableState<String>,
    dishQty: MutableState<String>,
    sharedQty: MutableState<Map<String, Int>>,
) {
    dishEvent.value = cur
    dishKey.value = UUID.randomUUID().toString()
    dishMenuItemId.value = ""
    dishName.value = ""
    dishPrice.value = ""
    dishQty.value = "1"
    sharedQty.value = emptyMap()
}

/**
 * Resets every checkout field to its default before any request is made, so values from an earlier
 * event cannot leak into this one.
 */
private fun openCheckout(
    cur: BanquetEventDto,
    scope: CoroutineScope,
    repository: BanquetHallRepository,
    checkoutEvent: MutableState<BanquetEventDto?>,
    checkoutKey: MutableState<String>,
    checkoutPreview: MutableState<BanquetSettlementPreviewDto?>,
    payType: MutableState<String>,
    concession: MutableState<String>,
    applyDeposit: MutableState<Boolean>,
    finalMemberId: MutableState<String>,
    memberName: MutableState<String>,
    memberBalanceCents: MutableState<Long>,
    memberPhoneSuffix: MutableState<String>,
    memberCandidates: MutableState<List<MemberLookupItemDto>>,
    checkoutError: MutableState<String>,
    notice: MutableState<String>,
    checkoutConcessionReason: MutableState<String>,
    checkoutInvoiceType: MutableState<String>,
    checkoutInvoiceTitle: MutableState<String>,
    checkoutInvoiceTaxNo: MutableState<String>,
) {
    checkoutEvent.value = cur
    checkoutKey.value = UUID.randomUUID().toString()
    // The preview is nulled first. submitScanCode refuses to run until previewSettlementAction provides
    // a new one.
    checkoutPreview.value = null
    payType.value = "cash"
    concession.value = "0"
    applyDeposit.value = false
    checkoutError.value = ""
    finalMemberId.value = ""
    memberName.value = ""
    memberBalanceCents.value = 0L
    memberPhoneSuffix.value = ""
    memberCandidates.value = emptyList()
    checkoutConcessionReason.value = "顾客要求"
    checkoutInvoiceType.value = "personal"
    checkoutInvoiceTitle.value = ""
    checkoutInvoiceTaxNo.value = ""
    // The preview is launched only after all the resets, so it runs against a clean form. Its
    // member, if any, becomes the final member.
    scope.launch {
        previewSettlementAction(repository, cur, checkoutPreview, notice)
        checkoutPreview.value?.memberId?.let { setFinalMemberId(finalMemberId, it) }
    }
}

/*
 * Helpers for the banquet hall screen. One closes the history view and also leaves the screen when
 * history was opened for a given event. The other draws one card per event table, and its status
 * decides which action buttons appear.
 */
/**
 * 关闭历史页；若历史页是按指定宴会直接打开的，关闭时一并返回。
 */
private fun dismissHistory(initialHistoryEventId: String?, onBack: () -> Unit, showHistory: MutableState<Boolean>) {
    // The flag is cleared first, so the history view is hidden even when onBack also navigates
    // away.
    showHistory.value = false
    // A null or blank id means history was opened from inside the screen, so only the flag
    // changes.
    if (!initialHistoryEventId.isNullOrBlank()) {
        onBack()
    }
}

/**
 * 宴会桌位行：桌号 · 区域，人数 · 点菜状态 · 金额；未取消时可改人数，未取消且未点菜时可取消。
 */
@Composable
private fun EventTableRow(t: BanquetEventTableDto, onHeadcount: () -> Unit, onClick: () -> Unit, onCancel: () -> Unit) {
    // A tap on the card body runs onClick, apart from the headcount and cancel buttons.
    Card(
        modifier = Modifier.clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = CardColor),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f lets the text column take the leftover width, which pushes the buttons to
            // the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("${t.tableNumber} · ${t.zoneName}", fontWeight = FontWeight.Medium)
                // Cancelled status is checked before item count, and itemCount 3 shows "3道菜".
                Text(
                    "${t.headcount}人 · ${if (t.status == "cancelled") "已取消" else if (t.itemCount == 0) "未点菜" else "${t.itemCount}道菜"} · ${Money.format(t.totalCents)}",
                    color = InkSecondary,
                )
            }
            // Cancelled tables get no headcount button.
            if (t.status != "cancelled") {
                TextButton(onClick = onHeadcount) { Text("${t.headcount}人") }
            }
            // The cancel button needs both conditions, so a table with itemCount 2 shows none.
            if (t.status != "cancelled" && t.itemCount == 0) {
                OutlinedButton(onClick = onCancel) { Text("取消") }
            }
        }
    }
}
