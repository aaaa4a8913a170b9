/*
 * Shows one banquet event: its number, its table count, whether it has ended, and a list of tables
 * that can each be expanded to show their order lines. A keyed effect loads the event and the
 * history list once per eventId. Table order lines load only when a row is first expanded, and are
 * cached in a map keyed by table id. An event load error replaces the whole list, while an
 * order-line load error is shown above the tables and can be retried by expanding again.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.core.ApiResult
import cn.obnetix.merchant.core.ErrorMapper
import cn.obnetix.merchant.data.BanquetEventDto
import cn.obnetix.merchant.data.BanquetHallRepository
import cn.obnetix.merchant.data.BanquetHistoryDto
import cn.obnetix.merchant.data.OrderItemDto
import cn.obnetix.merchant.data.OrderQueryRepository
import cn.obnetix.merchant.ui.common.LoadingBox
import cn.obnetix.merchant.ui.theme.bgColor
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

import kotlinx.coroutines.launch

@Composable
fun BanquetOrderDetailScreen(
    repository: BanquetHallRepository,
    orderQueryRepository: OrderQueryRepository,
    eventId: String,
    onBack: () -> Unit,
) {
    // Stays null if the event call fails. In that case the error string drives what is shown.
    var event by remember { mutableStateOf<BanquetEventDto?>(null) }
    // Non-null only when this event is found in the history list. It is the only input to the
    // status label.
    var history by remember { mutableStateOf<BanquetHistoryDto?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // Message from the latest failed order-line fetch. Cleared when a later fetch succeeds.
    var itemsError by remember { mutableStateOf("") }
    // Holds the ids of the expanded tables. The set is replaced rather than mutated, so each
    // toggle assigns a new value and triggers recomposition.
    var expanded by remember { mutableStateOf(setOf<String>()) }
    // Caches order lines per eventTableId. A key present here means the fetch succeeded, so that
    // table is never fetched again.
    var itemsByTable by remember { mutableStateOf<Map<String, List<OrderItemDto>>>(emptyMap()) }
    val scope = rememberCoroutineScope()
    // Runs again whenever eventId changes. The two calls run one after the other, and loading
    // turns false only after both have returned, whatever their outcome.
    LaunchedEffect(eventId) {
        val r = repository.event(eventId)
        if (r is ApiResult.Ok) event = r.value else error = ErrorMapper.messageOf(r)
        val h = repository.listHistory()
        // Finds the first history entry with a matching eventId. If none matches, or the history
        // call fails, history stays null and the event reads as still running.
        if (h is ApiResult.Ok) history = h.value.events.firstOrNull { it.eventId == eventId }
        loading = false
    }

    Surface(Modifier.fillMaxSize(), color = bgColor) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(16.dp, 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = onBack) { Text("返回") }
                Text("宴会订单详情", color = inkPrimary, fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge)
            }
            when {
                loading -> LoadingBox()
                // Checked before the list. Only the event load sets error, which swaps the whole
                // list for this message.
                error.isNotBlank() -> Text(error, Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error)
                else -> {
                    // Reached only after loading, with no error. If event is still null, nothing
                    // is drawn below the header row.
                    val e = event ?: return@Column
                    val h = history
                    LazyColumn(Modifier.fillMaxSize().padding(20.dp, 0.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                LabelValue("宴会编号", e.id)
                                LabelValue("桌数", e.tables.size.toString())
                            }
                        }
                        item {
                            LabelValue("状态", if (h != null) "已结束" else "进行中")
                        }
                        item {
                            Text("桌台", color = inkPrimary, fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium)
                        }
                        if (itemsError.isNotBlank()) {
                            item { Text(itemsError, color = MaterialTheme.colorScheme.error) }
                        }
                        // Rows are keyed by eventTableId, so expanded state follows the table, not
                        // its position. LazyColumn rejects duplicate keys, so ids must be unique
                        // within an event.
                        items(e.tables, key = { it.eventTableId }) { t ->
                            val tid = t.eventTableId
                            // Taken from the expanded state at composition time. The click handler
                            // below uses this value to choose between collapse and expand.
                            val open = tid in expanded
                            Column(Modifier.fillMaxWidth()) {
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    LabelValue("桌台", tid, Modifier.weight(1f))
                                    TextButton(onClick = {
                                        if (open) {
                                            expanded = expanded - tid
                                        } else {
                                            expanded = expanded + tid
                                            // The table's orderId is used as the order id. A
                                            // table without one still expands, but no lines are
                                            // ever fetched or shown for it.
                                            val orderId = t.orderId
                                            // Order lines are fetched once per table and then kept
                                            if (orderId.isNotBlank() && tid !in itemsByTable) {
                                                // Uses the screen's remembered scope, so a fetch
                                                // still running is cancelled when the screen leaves
                                                // composition.
                                                scope.launch {
                                                    val r = orderQueryRepository.detail(orderId)
                                                    if (r is ApiResult.Ok) {
                                                        // Reads the current map when the fetch finishes. Two
                                                        // tables fetched at the same time therefore both
                                                        // keep their entries.
                                                        itemsByTable = itemsByTable + (tid to r.value.items.orEmpty())
                                                        itemsError = ""
                                                    } else {
                                                        // Nothing is cached on failure and the row is
                                                        // collapsed, so expanding the table again retries
                                                        // the fetch.
                                                        expanded = expanded - tid
                                                        itemsError = ErrorMapper.messageOf(r)
                                                    }
                                                }
                                            }
                                        }
                                    }) {
                                        Text(if (open) "收起" else "查看明细")
                                    }
                                }
                                if (open) {
                                    // Shows nothing while the fetch is pending or when it failed.
                                    // Lines appear once the map entry is written.
                                    itemsByTable[tid].orEmpty().forEach { line ->
                                        Text("${line.itemName} × ${line.quantity}", color = inkSecondary)
                                    }
                                }
                            }
                        }
                        item {
                            Spacer(Modifier.height(24.dp))
                            Text("宴会大厅由后台管理员统一创建、接单和清台。", color = inkSecondary)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LabelValue(label: String, value: String, modifier: Modifier = Modifier) {
    // The label sits above the value. The optional modifier lets a caller in a Row, like the table
    // header, give it a weight.
    Column(modifier) {
        Text(label, color = inkSecondary, style = MaterialTheme.typography.labelSmall)
        Text(value, color = inkPrimary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
    }
}
