/*
 * Renders a table group's orders card as one lazy grid item.
 */
package cn.obnetix.merchant.ui.order

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cn.obnetix.merchant.data.TableGroupDto

/**
 * Callable only inside a lazy grid item scope; the card always fills its cell's width.
 */
@Composable
internal fun LazyGridItemScope.GroupTableOrdersItem(current: TableGroupDto) = GroupTableOrdersCard(
        current,
        Modifier.fillMaxWidth()
)
