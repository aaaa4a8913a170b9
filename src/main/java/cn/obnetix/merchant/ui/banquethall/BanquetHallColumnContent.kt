/*
 * Renders one banquet hall as composable content: a header with the name and status, a zone and
 * table count, a row of owner-only buttons, then a collapsible block for each zone that lists its
 * tables. The class holds no UI state of its own. Every dialog target, form field, loaded list and
 * the expanded-zone set is a MutableState passed in, and each button only hands the relevant hall,
 * zone or table plus those states to a remembered click handler. Expansion is read from
 * expandedZones during composition, so toggling it recomposes this content and shows or hides the
 * table rows.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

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
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

import kotlinx.coroutines.CoroutineScope

// Card body for one banquet hall: header, owner actions and its expandable zones with their tables.
internal class BanquetHallColumnContent(
  private val hall: BanquetHallDto,
  private val isOwner: Boolean,
  private val scope: CoroutineScope,
  private val repository: BanquetHallRepository,
  private val tableRepository: TableRepository,
  private val menuRepository: MenuRepository,
  private val zoneHall: MutableState<BanquetHallDto?>,
  private val zoneName: MutableState<String>,
  private val eventHall: MutableState<BanquetHallDto?>,
  private val eventName: MutableState<String>,
  private val eventDate: MutableState<String>,
  private val eventSession: MutableState<String>,
  private val eventHeadcount: MutableState<String>,
  private val eventTableIds: MutableState<Set<String>>,
  private val eventReservationId: MutableState<String>,
  private val eventMemberId: MutableState<String>,
  private val reservationOptions: MutableState<List<ReservationDto>>,
  private val hallRenameTarget: MutableState<BanquetHallDto?>,
  private val hallRenameName: MutableState<String>,
  private val notice: MutableState<String>,
  private val halls: MutableState<List<BanquetHallDto>>,
  private val events: MutableState<List<BanquetEventDto>>,
  private val allTables: MutableState<List<TableDto>>,
  private val menuItems: MutableState<List<MenuItemDto>>,
  private val deleteHallTarget: MutableState<BanquetHallDto?>,
  private val expandedZones: MutableState<Set<String>>,
  private val zoneRenameTarget: MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>,
  private val zoneRenameName: MutableState<String>,
  private val deleteZoneTarget: MutableState<Pair<BanquetHallDto, BanquetZoneDto>?>,
  private val assignHall: MutableState<BanquetHallDto?>,
  private val assignZone: MutableState<String>,
  private val checked: MutableState<Set<String>>,
  private val tableManageTarget: MutableState<Triple<BanquetHallDto, BanquetZoneDto, BanquetHallTableDto>?>,
) {
  // Because this is an operator, callers invoke the instance like a function, passing the
  // enclosing card's ColumnScope. Everything is drawn inside its own padded Column.
  @Composable
  operator fun invoke(card: ColumnScope) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text(hall.name, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
        // Only the exact status string "active" counts as enabled. Any other value, including an
        // empty one, shows the disabled label in the secondary color.
        Text(if (hall.status == "active") "启用中" else "已停用", color = if (hall.status == "active") brandPrimary else inkSecondary)
      }
      // Shows the number of zones and the total number of tables across all zones. For example,
      // zones holding 3 and 5 tables show 2 zones and 8 tables, and a hall with no zones shows 0
      // and 0.
      Text("${hall.zones.size} 区 · ${hall.zones.sumOf { it.tables.size }} 桌", color = inkSecondary)
      Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // Non-owners get an empty row here and no zone or table buttons below, so they see a
        // read-only view of the hall.
        if (isOwner) {
          // Each handler is created inside remember, keyed on the hall. The sync handler is also
          // keyed on the scope and repositories. The same handler object is reused across
          // recompositions until one of its keys changes.
          OutlinedButton(onClick = remember(hall) { ZoneEditAction(hall, zoneHall, zoneName) }) { Text("新增区域") }
          // Starting an event is offered only while the hall's status is "active". The other owner
          // buttons appear regardless of status.
          if (hall.status == "active") OutlinedButton(onClick = remember(hall) { EventStartAction(hall, eventHall, eventName, eventDate, eventSession, eventHeadcount, eventTableIds, eventReservationId, eventMemberId, reservationOptions) }) { Text("开办活动") }
          TextButton(onClick = remember(hall) { HallRenameAction(hall, hallRenameTarget, hallRenameName) }) { Text("编辑") }
          // The button's content comes from HallSyncLabel, composed from the hall, rather than
          // from fixed text.
          TextButton(onClick = remember(scope, repository, hall, tableRepository, menuRepository) { HallSyncAction(scope, repository, hall, notice, tableRepository, menuRepository, halls, events, allTables, menuItems) }) { HallSyncLabel(hall) }
          TextButton(onClick = remember(hall) { HallDeleteAction(hall, deleteHallTarget) }) { Text("删除", color = MaterialTheme.colorScheme.error) }
        }
      }

      // Zones are drawn in the order of hall.zones, so an empty list leaves only the header, count
      // and buttons.
      for (zone in hall.zones) {
        Column(Modifier.fillMaxWidth()) {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
              text = "${if (zone.id in expandedZones.value) "▼ " else "▶ "}${zone.name} · ${zone.tables.size} 桌${if (zone.status == "active") "" else "（已停用）"}",
              modifier = Modifier.weight(1f).clickable(onClick = remember(zone) { ZoneExpandAction(zone, expandedZones) }),
              color = if (zone.status == "active") inkSecondary else MaterialTheme.colorScheme.error,
            )
            if (isOwner) {
              TextButton(onClick = remember(hall, zone) { ZoneRenameAction(hall, zone, zoneRenameTarget, zoneRenameName) }) { Text("编辑") }
              // Works like the hall sync button, but the handler is also keyed on the zone, so a
              // changed zone gets a fresh handler.
              TextButton(onClick = remember(scope, repository, hall, zone, tableRepository, menuRepository) { ZoneSyncAction(scope, repository, hall, zone, notice, tableRepository, menuRepository, halls, events, allTables, menuItems) }) { ZoneSyncLabel(zone) }
              TextButton(onClick = remember(hall, zone) { ZoneDeleteAction(hall, zone, deleteZoneTarget) }) { Text("删除", color = MaterialTheme.colorScheme.error) }
              TextButton(onClick = remember(hall, zone) { ZoneAssignAction(hall, zone, assignHall, assignZone, checked) }) { Text("餐饮桌位") }
            }
          }

          // Table rows are composed only while the zone id is in expandedZones. Collapsed zones
          // compose none of their tables.
          if (zone.id in expandedZones.value) {
            for (table in zone.tables) {
              Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(table.tableNumber, modifier = Modifier.weight(1f), color = inkSecondary)
                if (isOwner) {
                  // The only per-table control is this owner-only delete button. It passes the
                  // hall, zone and table together to the handler.
                  TextButton(onClick = remember(hall, zone, table) { TableManageAction(hall, zone, table, tableManageTarget) }) { Text("删除", color = MaterialTheme.colorScheme.error) }
                }
              }
            }
          }
        }
      }
    }
  }
}
