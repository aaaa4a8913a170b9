/*
 * Builds the filter bar above the tables view from a CashierUiState. The bar has an optional event
 * chip, a strip of area pills and a table-number search field. It keeps no state of its own apart
 * from the strip's scroll position. Every tap or keystroke goes out through a callback, and the
 * bar only changes when the caller passes a new state. A blank areaFilter means all areas;
 * otherwise areas are matched by exact string.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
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
import cn.obnetix.merchant.ui.cashier.CashierUiState
import cn.obnetix.merchant.ui.common.ClearableSearchTrailingIcon
import cn.obnetix.merchant.ui.theme.SubText
import cn.obnetix.merchant.ui.theme.bgColor

/**
 * onAreaFilter gets either "" (all areas) or an area name. onFilterEvent gets the current event id
 * and name back when the chip is tapped. onSearch gets the raw text, both from typing and from the
 * clear icon.
 */
@Composable
private fun TablesFilterRow(
    state: CashierUiState,
    onAreaFilter: (String) -> Unit,
    onFilterEvent: (String, String) -> Unit,
    onSearch: (String) -> Unit
) {
    // BoxWithConstraints exposes the width left after the padding, so the area strip can be capped
    // relative to it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)
    ) {
        // For example, a 400dp-wide screen loses 32dp of horizontal padding, leaving 368dp, so the
        // area strip may grow to at most 184dp.
        val areaMaxWidth = maxWidth * 0.5f
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 活动快捷筛选 chip。仅当 eventFilterId 非空才显示。
            if (state.eventFilterId.isNotBlank()) {
                // The chip is always drawn as selected, and its label ends in ×. What a tap does
                // with the id and name is decided by the caller.
                TablePill(
                    label = "🏮 ${state.eventFilterName} ×",
                    selected = true,
                    onClick = { onFilterEvent(state.eventFilterId, state.eventFilterName) },
                    areaStyle = true
                )
                // This gap only exists when the chip is shown, so the layout closes up when there
                // is no event filter.
                Spacer(Modifier.width(8.dp))
            }

            // 区域 tab pill — wrap content + 横向滚动；max 不超过 50% 容器。
            if (state.areas.isNotEmpty()) {
                // Capping the width before scrolling makes extra pills scroll inside the strip
                // instead of squeezing the search field. rememberScrollState keeps the scroll
                // offset across recompositions.
                Row(
                    modifier = Modifier
                        .widthIn(max = areaMaxWidth)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // This pill is highlighted whenever areaFilter is blank, and tapping it sends
                    // "" to clear the area filter.
                    TablePill(
                        label = "全部区域",
                        selected = state.areaFilter.isBlank(),
                        onClick = { onAreaFilter("") },
                        areaStyle = true
                    )
                    // Each pill is selected by exact equality with areaFilter. Two areas with the
                    // same name would both light up, and both would send the same value.
                    state.areas.forEach { areaName ->
                        TablePill(
                            label = "$areaName",
                            selected = state.areaFilter == areaName,
                            onClick = { onAreaFilter(areaName) },
                            areaStyle = true
                        )
                    }
                }
                Spacer(Modifier.width(8.dp))
            }

            // When areas are shown, the gap before the search field is 8dp plus this 12dp, so
            // 20dp; without areas it is just 12dp. The field's weight(1f) then takes whatever
            // width the chip and the strip leave.
            Spacer(Modifier.width(12.dp))
            // 桌号搜索 — 占满剩余宽度，胶囊样式
            OutlinedTextField(
                value = state.search,
                onValueChange = onSearch,
                placeholder = {
                    Text(
                        "搜索桌号",
                        style = MaterialTheme.typography.bodySmall
                    )
                },
                leadingIcon = {
                    Icon(
                        Icons.Outlined.Search,
                        null,
                        tint = SubText,
                        modifier = Modifier.size(18.dp)
                    )
                },
                trailingIcon = ClearableSearchTrailingIcon(
                    value = state.search,
                    onChange = onSearch
                ),
                textStyle = MaterialTheme.typography.bodyMedium,
                singleLine = true,
                shape = RoundedCornerShape(50),
                modifier = Modifier
                    .weight(1f)
                    .height(52.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    unfocusedContainerColor = bgColor,
                    focusedContainerColor = bgColor,
                    disabledContainerColor = bgColor,
                    focusedBorderColor = Color.Transparent,
                    unfocusedBorderColor = Color.Transparent,
                    disabledBorderColor = Color.Transparent
                )
            )
        }
    }
}
