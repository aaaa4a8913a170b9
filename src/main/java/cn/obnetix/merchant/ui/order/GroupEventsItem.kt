/*
 * Shows a table group's events card as one lazy grid item.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.obnetix.merchant.data.TableGroupDto

/**
 * The fixed full-width modifier makes the card span its grid cell.
 */
@Composable
internal fun LazyGridItemScope.GroupEventsItem(current: TableGroupDto) = GroupEventsCard(
        current,
        Modifier.fillMaxWidth()
)
