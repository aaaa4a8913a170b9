/*
 * Draws the order screen's header row: a title, mode pills, a queue-record button and a round
 * refresh slot at the far end. The pills read and write the shared orderModeState, so the caller's
 * state decides which pill is highlighted. BanquetReloadContent receives that same mode state,
 * banquetReloadState, the UI state and onRefresh.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.theme.BgColor
import cn.obnetix.merchant.ui.theme.BrandPrimary
import cn.obnetix.merchant.ui.theme.InkPrimary

@Composable
internal fun OrderListHeaderRow(
    orderModeState: MutableState<Int>,
    banquetEnabled: Boolean,
    onOpenQueueBoard: () -> Unit,
    onRefresh: () -> Unit,
    state: OrderListUiState,
    banquetReloadState: MutableState<Int>
) {
    // Top padding only, with no bottom padding; the start inset (20dp) is wider than the end inset
    // (12dp).
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 12.dp, end = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "订单",
            style = MaterialTheme.typography.headlineSmall,
            color = InkPrimary,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(modifier = Modifier.width(16.dp))
        // Each pill is selected when orderModeState equals its own index (0, 1 or 2). A click
        // writes that index, and the recomposition that follows moves the highlight.
        OrderPill(label = "单桌订单", selected = orderModeState.value == 0, onClick = { orderModeState.value = 0 })
        // Modes 1 and 2 can only be picked from here when banquetEnabled is true.
        if (banquetEnabled) {
            Spacer(modifier = Modifier.width(8.dp))
            OrderPill(label = "联台订单", selected = orderModeState.value == 1, modifier = Modifier.width(96.dp), onClick = { orderModeState.value = 1 })
            Spacer(modifier = Modifier.width(8.dp))
            OrderPill(label = "宴席订单", selected = orderModeState.value == 2, modifier = Modifier.width(96.dp), onClick = { orderModeState.value = 2 })
        }
        Spacer(modifier = Modifier.width(8.dp))
        // RoundedCornerShape(50) means 50 percent corners, so the 96x32dp button has fully round
        // ends.
        Surface(
            modifier = Modifier.width(96.dp).height(32.dp),
            shape = RoundedCornerShape(50),
            color = BrandPrimary,
            contentColor = Color.White,
            onClick = onOpenQueueBoard
        ) {
            Box(contentAlignment = Alignment.Center) {
                Text(text = "取号记录", style = MaterialTheme.typography.labelSmall, maxLines = 1)
            }
        }
        // The weighted spacer takes all leftover width, which pushes the refresh circle to the end
        // of the row.
        Spacer(modifier = Modifier.weight(1f))
        // Keeps at least an 8dp gap when the weighted spacer gets no width.
        Spacer(modifier = Modifier.width(8.dp))
        Surface(modifier = Modifier.size(36.dp), shape = CircleShape, color = BgColor) {
            BanquetReloadContent(
                orderModeState = orderModeState,
                banquetReloadState = banquetReloadState,
                state = state,
                onRefresh = onRefresh
            )
        }
    }
}
