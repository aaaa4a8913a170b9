/*
 * Small pieces of the create-reservation form that its sections call: the table section (the
 * create availability as a selectable grid, the chosen numbers and the tables error), the deposit
 * field's supporting text, and the dish picker's loading / empty panels and dish thumbnail. They
 * keep no state; everything comes from the ReservationUiState and draft they are given.
 */
package cn.obnetix.merchant.ui.reservation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.obnetix.merchant.core.Money
import cn.obnetix.merchant.data.MenuItemDto
import cn.obnetix.merchant.ui.theme.brandContainer
import cn.obnetix.merchant.ui.theme.brandPrimary
import cn.obnetix.merchant.ui.theme.inkSecondary

/** 创建预订页 · 选择桌台：当前草稿日期/市别的占用网格，只能选空闲/锁台。 */
@Composable
internal fun ColumnScope.TableContent(
    state: ReservationUiState,
    draft: ReservationDraft,
    onToggleTable: (String) -> Boolean,
    selectedNumbers: List<String>,
) {
    // Toggling is switched off while state.busy is set, and the highlighted cells come straight
    // from draft.tableIds. The hint for an empty grid reads as loading while createLoading is
    // true, and as "no bookable tables" otherwise.
    AvailabilityGrid(
        availability = state.createAvailability,
        modifier = Modifier.fillMaxWidth().height(300.dp),
        selectable = !state.busy,
        selected = draft.tableIds,
        emptyHint = if (state.createLoading) "加载中…" else "该场次没有可订桌台",
        onToggle = { onToggleTable(it) },
    )
    // ifEmpty applies to the joined numbers, not to the whole string. So ["A1","A2"] gives
    // "已选：A1、A2", and an empty list gives "已选：未选桌台".
    Text(
        "已选：" + selectedNumbers.joinToString("、").ifEmpty { "未选桌台" },
        style = MaterialTheme.typography.bodyMedium,
        color = inkSecondary,
    )
    // This renders only when draftErrors holds an entry under ReservationField.Tables. With no
    // entry, nothing is shown below the selection line.
    state.draftErrors[ReservationField.Tables]?.let {
        Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
}

/** 订金输入框下方：有错误显示错误，否则显示订金上限（有预点菜时为菜品合计）。 */
@Composable
internal fun DepositSupportingText(state: ReservationUiState, cap: Long, draft: ReservationDraft) {
    // An error under ReservationField.Deposit replaces the cap hint completely. The cap is worked
    // out by the caller; this only picks the wording and formats it with Money.format.
    val error = state.draftErrors[ReservationField.Deposit]
    if (error != null) {
        Text(error, color = MaterialTheme.colorScheme.error)
    } else {
        // Both branches show the same cap value. Only draft.hasDishes decides whether the text
        // calls it the pre-ordered dish total.
        Text(if (draft.hasDishes) "不超过预点菜合计 ${Money.format(cap)}" else "不超过 ${Money.format(cap)}")
    }
}

/** 弹层内的加载中提示。 */
@Composable
internal fun LoadingPanel(label: String) {
    // spacedBy with CenterHorizontally puts 8dp between the spinner and the label and centres the
    // pair as one group across the full width.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Text(label, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 弹层内的空列表提示。 */
@Composable
internal fun EmptyPanel(title: String) {
    // The full-width Box with centre alignment keeps the title centred horizontally.
    Box(Modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        Text(title, color = inkSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/** 菜品缩略：菜名首字。 */
@Composable
internal fun DishThumb(item: MenuItemDto) {
    // The tile is a fixed 36dp box on brandContainer with 10dp of end padding, so the dish text
    // beside it lines up.
    Box(
        Modifier.padding(end = 10.dp).size(36.dp).background(brandContainer, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) keeps at most the first character of the name. An empty name leaves the tile
        // blank.
        Text(item.name.take(1), color = brandPrimary, style = MaterialTheme.typography.titleSmall)
    }
}
