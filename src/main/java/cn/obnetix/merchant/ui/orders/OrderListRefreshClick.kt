/*
 * Draws the refresh icon button for the order list and decides at each click whether to reload
 * orders or banquet data.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class OrderListRefreshClick(private val orderModeDelegate: MutableState<Int>, private val onRefresh: () -> Unit, private val state: OrderListUiState, private val banquetReloadDelegate: MutableState<Int>) {
    @Composable
    operator fun invoke() {
        // Order mode 2 bumps the banquet reload counter instead of refreshing the orders
        val onClick: () -> Unit = remember(orderModeDelegate, onRefresh) {
            {
                if (orderModeDelegate.value == 2) {
                    // Incrementing the counter, for example from 3 to 4, always yields a new
                    // value, so anything observing it sees a change on every click.
                    banquetReloadDelegate.value = banquetReloadDelegate.value + 1
                } else {
                    onRefresh()
                }
            }
        }
        // While state.loading is true, the button is disabled, so a refresh cannot start during a
        // load.
        IconButton(onClick = onClick, enabled = !state.loading) {
            Icon(Icons.Filled.Refresh, contentDescription = null)
        }
    }
}
