/*
 * Renders one banquet table as a summary header with an optional list of its dishes below. The
 * header shows table number, zone, headcount, status, item count and total. When open is true, the
 * dish lines are read from itemsByTable under the table's eventTableId, a map this function only
 * reads and the caller must fill.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetEventTableDto
import cn.obnetix.merchant.data.OrderItemDto
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary
import kotlin.math.roundToLong

@Composable
private fun BanquetTableSection(
    open: Boolean,
    t: BanquetEventTableDto,
    itemsByTable: MutableState<Map<String, List<OrderItemDto>>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Expand/collapse marker only for tables that have an order
                Text(
                    (if (t.orderId.isBlank()) "" else (if (open) "▼ " else "▶ ")) + "${t.tableNumber} · ${t.zoneName}",
                    fontWeight = FontWeight.Medium,
                    color = inkPrimary,
                )
                // Any status other than "cancelled" gets the completed label.
                Text("${t.headcount} 人 · ${if (t.status == "cancelled") "已取消" else "已完成"} · ${t.itemCount} 项", color = inkSecondary)
            }
            // The table total arrives already in cents, unlike the per-dish prices below.
            Text(Money.format(t.totalCents), color = brandPrimary, fontWeight = FontWeight.SemiBold)
        }
        if (open) {
            val list = itemsByTable.value[t.eventTableId]
            // A missing entry means the dishes are still loading, while an empty list means they
            // loaded and there are none.
            when {
                list == null -> Text("加载菜品…", color = inkSecondary)
                list.isEmpty() -> Text("无菜品明细", color = inkSecondary)
                else -> list.forEach {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(
                            "${it.itemName} ×${it.quantity}",
                            color = inkSecondary,
                            modifier = Modifier.weight(1f),
                        )
                        // totalPrice is in whole currency units but Money.format takes cents, so
                        // it is scaled and rounded: 3.456 becomes 345.6 and then 346 cents.
                        Text(
                            Money.format((it.totalPrice * 100).roundToLong()),
                            color = inkSecondary,
                        )
                    }
                }
            }
        }
    }
}
