/*
 * Renders the cashier's filtered tables either as an adaptive grid or as a compact single-column
 * list. Both show the empty-filter box instead when no table is visible. Each card's highlight
 * comes from selectionState, so one rule covers both single and group selection. A tap goes to
 * onSelect, and the intent action passes the table's pending transfer order id, when present, to
 * onOpenTransfer.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.cashier.TableUi

@Composable
private fun TablesGrid(
    state: CashierUiState,
    onSelect: (TableUi) -> Unit,
    onOpenTransfer: (String) -> Unit
) {
    // Returning early skips the lazy layout entirely, so an empty filter result shows the
    // placeholder rather than a blank grid.
    if (state.visibleTables.isEmpty()) {
        EmptyFilteredBox()
        return
    }
    // Adaptive columns fit as many 220dp-minimum columns as the width allows: a 700dp grid leaves
    // 660dp inside its padding, which fits two columns but not three (3 × 220 + 2 × 12 = 684dp).
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = 220.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keying by id keeps each card's item state attached to its table when filtering moves it;
        // ids must be unique, because lazy layouts reject duplicate keys.
        items(state.visibleTables, key = { it.id }) { table ->
            TableCardRow(
                table = table,
                selected = table.selectionState(state),
                state = state,
                onClick = { onSelect(table) },
                onIntentClick = {
                    table.pendingTransferOrderId?.let(onOpenTransfer)
                }
            )
        }
    }
}

// In group select mode a table counts as selected when it is among the chosen ids;
// otherwise only the single selected table does.
private fun TableUi.selectionState(state: CashierUiState): Boolean =
    if (state.groupSelectMode) id in state.selectedTableIds else id == state.selectedTableId

@Composable
private fun TablesList(
    state: CashierUiState,
    onSelect: (TableUi) -> Unit,
    onOpenTransfer: (String) -> Unit
) {
    if (state.visibleTables.isEmpty()) {
        EmptyFilteredBox()
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The list uses the same keys and callbacks as the grid, but draws compact cards one per
        // row, and the intent click does nothing for a table without a pending transfer.
        items(state.visibleTables, key = { it.id }) { table ->
            TableCardRow(
                table = table,
                selected = table.selectionState(state),
                state = state,
                onClick = { onSelect(table) },
                onIntentClick = {
                    table.pendingTransferOrderId?.let(onOpenTransfer)
                },
                compact = true
            )
        }
    }
}
