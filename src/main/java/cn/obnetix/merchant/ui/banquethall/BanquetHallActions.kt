/*
 * Click handlers and labels of the hall card (BanquetHallColumnContent). Most only aim a dialog of
 * BanquetHallRoute at a hall, zone or table by writing its target state and seeding its fields; the
 * two sync handlers switch a hall or zone between active and disabled at once and reload the
 * screen through load.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHallTableDto
import cn.obnetix.merchant.data.BanquetZoneDto
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.data.MenuRepository
import cn.obnetix.merchant.data.ReservationDto
import cn.obnetix.merchant.data.TableDto
import cn.obnetix.merchant.data.TableRepository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 「新增区域」：对准该厅，清空区域名。 */
internal class ZoneEditAction(
    private val hall: BanquetHallDto,
    private val zoneHall: MutableState<BanquetHallDto?>,
    private val zoneName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        zoneName.value = ""
        zoneHall.value = hall
    }
}

/** 「开办活动」：新宴会表单，默认今天晚市、每桌 10 人，未选桌、未关联预订。 */
internal class EventStartAction(
    private val hall: BanquetHallDto,
    private val eventHall: MutableState<BanquetHallDto?>,
    private val eventName: MutableState<String>,
    private val eventDate: MutableState<String>,
    private val eventSession: MutableState<String>,
    private val eventHeadcount: MutableState<String>,
    private val eventTableIds: MutableState<Set<String>>,
    private val eventReservationId: MutableState<String>,
    private val eventMemberId: MutableState<String>,
    private val reservationOptions: MutableState<List<ReservationDto>>,
) : () -> Unit {
    override fun invoke() {
        eventName.value = ""
        eventDate.value = LocalDate.now().toString()
        eventSession.value = "dinner"
        eventHeadcount.value = "10"
        eventTableIds.value = emptySet()
        eventReservationId.value = ""
        eventMemberId.value = ""
        reservationOptions.value = emptyList()
        eventHall.value = hall
    }
}

/** 「编辑」宴会厅：对准该厅，带出原名。 */
internal class HallRenameAction(
    private val hall: BanquetHallDto,
    private val hallRenameTarget: MutableState<BanquetHallDto?>,
    private val hallRenameName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        hallRenameName.value = hall.name
        hallRenameTarget.value = hall
    }
}

/** 启用 / 停用宴会厅，成功后整页重载。 */
internal class HallSyncAction(
    private val scope: CoroutineScope,
    private val repository: BanquetHallRepository,
    private val hall: BanquetHallDto,
    private val notice: MutableState<String>,
    private val tableRepository: TableRepository,
    private val menuRepository: MenuRepository,
    private val halls: MutableState<List<BanquetHallDto>>,
    private val events: MutableState<List<BanquetEventDto>>,
    private val allTables: MutableState<List<TableDto>>,
    private val menuItems: MutableState<List<MenuItemDto>>,
) : () -> Unit {
    override fun invoke() = toggleStatus(scope, hall.status, hall.name, notice, { repository.setHallStatus(hall.id, it) }) {
        load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems)
    }
}

/** 启用 / 停用（[status] 为 active 时停用）：成功后提示 [name] 并 [reload]，失败给错误提示。 */
private fun toggleStatus(
    scope: CoroutineScope,
    status: String,
    name: String,
    notice: MutableState<String>,
    call: suspend (String) -> ApiResult<*>,
    reload: () -> Unit,
) {
    val enable = status != "active"
    scope.launch {
        val r = call(if (enable) "active" else "disabled")
        if (r is ApiResult.Ok) {
            notice.value = if (enable) "已启用$name" else "已停用$name"
            reload()
        } else notice.value = ErrorMapper.messageOf(r)
    }
}

@Composable
internal fun HallSyncLabel(hall: BanquetHallDto) {
    Text(if (hall.status == "active") "停用" else "启用")
}

/** 「删除」宴会厅：只对准，确认在对话框里。 */
internal class HallDeleteAction(
    private val hall: BanquetHallDto,
    private val deleteHallTarget: MutableState<BanquetHallDto?>,
) : () -> Unit {
    override fun invoke() {
        deleteHallTarget.value = hall
    }
}

/** 点区域名：展开或收起它的桌位。 */
internal class ZoneExpandAction(
    private val zone: BanquetZoneDto,
    private val expandedZones: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        expandedZones.value = if (zone.id in expandedZones.value) expandedZones.value - zone.id else expandedZones.value + zone.id
    }
}

/** 「编辑」区域：对准该区域，带出原名。 */
internal class ZoneRenameAction(
    private val hall: BanquetHallDto,
    private val zone: BanquetZoneDto,
    private val zoneRenameTarget: MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>,
    private val zoneRenameName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        zoneRenameName.value = zone.name
        zoneRenameTarget.value = hall to zone
    }
}

/** 启用 / 停用区域，成功后整页重载。 */
internal class ZoneSyncAction(
    private val scope: CoroutineScope,
    private val repository: BanquetHallRepository,
    private val hall: BanquetHallDto,
    private val zone: BanquetZoneDto,
    private val notice: MutableState<String>,
    private val tableRepository: TableRepository,
    private val menuRepository: MenuRepository,
    private val halls: MutableState<List<BanquetHallDto>>,
    private val events: MutableState<List<BanquetEventDto>>,
    private val allTables: MutableState<List<TableDto>>,
    private val menuItems: MutableState<List<MenuItemDto>>,
) : () -> Unit {
    override fun invoke() = toggleStatus(scope, zone.status, zone.name, notice, { repository.setZoneStatus(hall.id, zone.id, it) }) {
        load(scope, repository, tableRepository, menuRepository, halls, notice, events, allTables, menuItems)
    }
}

@Composable
internal fun ZoneSyncLabel(zone: BanquetZoneDto) {
    Text(if (zone.status == "active") "停用" else "启用")
}

/** 「删除」区域：只对准，确认在对话框里。 */
internal class ZoneDeleteAction(
    private val hall: BanquetHallDto,
    private val zone: BanquetZoneDto,
    private val deleteZoneTarget: MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>,
) : () -> Unit {
    override fun invoke() {
        deleteZoneTarget.value = hall to zone
    }
}

/** 「餐饮桌位」：对准该区域，勾上它现有的桌。 */
internal class ZoneAssignAction(
    private val hall: BanquetHallDto,
    private val zone: BanquetZoneDto,
    private val assignHall: MutableState<BanquetHallDto?>,
    private val assignZone: MutableState<String>,
    private val checked: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        assignZone.value = zone.id
        checked.value = zone.tables.map { it.tableId }.toSet()
        assignHall.value = hall
    }
}

/** 桌位的「删除」：打开移区 / 移出对话框。 */
internal class TableManageAction(
    private val hall: BanquetHallDto,
    private val zone: BanquetZoneDto,
    private val table: BanquetHallTableDto,
    private val tableManageTarget: MutableState<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>,
) : () -> Unit {
    override fun invoke() {
        tableManageTarget.value = Triple(hall, zone, table)
    }
}
