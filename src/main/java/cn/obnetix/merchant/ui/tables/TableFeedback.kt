/*
 * Shared helpers for the tables screen: centering the common empty state, the message for a filter
 * with no matches, and a color for each table status.
 */
package cn.obnetix.merchant.ui.tables

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import cn.obnetix.merchant.ui.cashier.TableStatus
import cn.obnetix.merchant.ui.common.EmptyState

@Composable
fun CenteredEmptyState(title: String, hint: String) {
    // fillMaxSize with Alignment.Center keeps the message in the middle of whatever space the
    // parent gives.
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        EmptyState(title = title, hint = hint)
    }
}

@Composable
fun EmptyFilteredBox() {
    CenteredEmptyState("没有符合条件的桌位", "换个筛选条件或清空搜索")
}

/**
 * The when has no else branch, so adding a TableStatus value requires a new color mapping here.
 */
fun TableStatus.color(): Color = when (this) {
    TableStatus.Idle -> TableStatusColors.Idle
    TableStatus.InUse -> TableStatusColors.InUse
    TableStatus.PendingCheckout -> TableStatusColors.PendingCheckout
    TableStatus.Overtime -> TableStatusColors.Overtime
}
