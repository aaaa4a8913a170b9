/*
 * Draws the order list header: a horizontally scrollable row of tab pills beside a rounded search
 * field. It reads everything it shows from OrderListUiState and reports user input only through
 * onSearch and onTab. Selection and text change only when the caller writes the new values back
 * into the state. After a 12dp spacer, the remaining width is split between the two parts in a 1:2
 * ratio.
 */
package cn.obnetix.merchant.ui.orders

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cn.obnetix.merchant.ui.common.ClearableSearchTrailingIcon
import cn.obnetix.merchant.ui.theme.bgColor

/**
 * Stateless, so both the selected tab and the search text come entirely from state.
 */
@Composable
internal fun OrderListHeader(
    state: OrderListUiState,
    onSearch: (String) -> Unit,
    onTab: (OrderTab) -> Unit,
) {
    // The outer row pads the header by 20dp horizontally and centres the tabs and the field
    // vertically against each other.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f against the field's 2f gives the tabs one third of the free width, and
        // horizontalScroll lets extra pills scroll instead of shrinking.
        Row(
            Modifier
                .weight(1f)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Pills follow OrderTab declaration order, and a pill is highlighted when state.tab
            // equals it.
            OrderTab.entries.forEach { tab ->
                OrderPill(tab.label, state.tab == tab, { onTab(tab) })
            }
        }
        // Keeps the last pill from touching the search field.
        Spacer(Modifier.width(12.dp))
        // A controlled field: each edit goes to onSearch, and its borders are transparent in every
        // state, so only the bgColor fill shows.
        OutlinedTextField(
            value = state.search,
            onValueChange = onSearch,
            modifier = Modifier
                .weight(2f)
                .height(52.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            placeholder = { Text("搜索订单号", style = MaterialTheme.typography.bodyMedium) },
            leadingIcon = { Icon(Icons.Filled.Search, null) },
            trailingIcon = ClearableSearchTrailingIcon(state.search, onSearch),
            singleLine = true,
            shape = RoundedCornerShape(50),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = bgColor,
                unfocusedContainerColor = bgColor,
                disabledContainerColor = bgColor,
                focusedBorderColor = Color.Transparent,
                unfocusedBorderColor = Color.Transparent,
                disabledBorderColor = Color.Transparent,
            ),
        )
    }
}
