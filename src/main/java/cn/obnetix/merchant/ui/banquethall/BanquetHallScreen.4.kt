/*
 * Helpers for the banquet hall screen. One closes the history view and also leaves the screen when
 * history was opened for a given event. The other draws one card per event table, and its status
 * decides which action buttons appear.
 */
package cn.obnetix.merchant.ui.banquethall

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.BanquetEventTableDto
import cn.obnetix.merchant.ui.theme.CardColor
import cn.obnetix.merchant.ui.theme.InkSecondary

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
