/*
 * Draws the tables as a grid of tiles, or an empty-state box when the list is empty. TableMapView
 * lays the tiles out in adaptive columns and turns each tile's tap or long press into a callback
 * carrying that table's id. TableTile draws one table, tinted by its status color, and highlights
 * the tile whose id equals selectedTableId. Selection is held by the caller, which must pass the
 * new id back after onSelect before the highlight moves.
 */
package cn.obnetix.merchant.ui.cashier

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Spacer
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.ui.tables.EmptyFilteredBox
import cn.obnetix.merchant.ui.tables.color

/** 平面图：网格展示所有桌 */
@Composable
fun TableMapView(
    tables: List<TableUi>,
    selectedTableId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    onLongPress: (String) -> Unit = {},
) {
    // An empty list shows EmptyFilteredBox and returns before any grid is composed.
    if (tables.isEmpty()) {
        EmptyFilteredBox()
        return
    }
    // Adaptive fits as many columns of at least 88dp as the width allows. For example, a 400dp
    // width minus 24dp of padding leaves 376dp, and (376 + 8) / (88 + 8) gives four columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 88.dp),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keying by id keeps each tile bound to its table when the list reorders, so ids must be
        // unique in the list.
        items(tables, key = { it.id }) { t ->
            TableTile(
                table = t,
                selected = selectedTableId == t.id,
                onClick = { onSelect(t.id) },
                onLongClick = { onLongPress(t.id) },
            )
        }
    }
}

/**
 * combinedClickable is experimental foundation API, so it needs this opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun TableTile(
    table: TableUi,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val color = table.status.color()
    val shape = RoundedCornerShape(10.dp)
    // A selected tile is outlined in the theme's primary color rather than its status color, so
    // the highlight reads the same for every status.
    val border = if (selected) MaterialTheme.colorScheme.primary else color.copy(alpha = 0.35f)
    // Clip comes before background so the fill follows the rounded corners. The clickable comes
    // before padding so the padding is also part of the touch target.
    Column(
        modifier = Modifier
            .aspectRatio(1.15f)
            .clip(shape)
            .background(color.copy(alpha = if (selected) 0.20f else 0.08f))
            .border(if (selected) 2.dp else 1.dp, border, shape)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 6.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(
            table.number,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        Text(table.status.label, color = color, fontWeight = FontWeight.Medium, fontSize = 11.sp, maxLines = 1)
        // The amount line shows only when the table has a current order.
        if (table.currentOrderId != null) {
            Spacer(Modifier.height(2.dp))
            Text(
                Money.format(table.currentAmountCents),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
